/*
 * Declares the task ranking reports: waiting, finished and duration rankings. Each has a global
 * form with no arguments and a ByName form that takes a string parameter map, plus a lookup of
 * finished tasks for one assignee.
 */
package com.hq.bpmn.bpmnanalysis.service;

import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;

import java.util.List;
import java.util.Map;

/**
 *	排行榜
 */
public interface IRankingListAnalysisService {
	//分析-排行榜-待办任务报表
	@Deprecated
	public List<ProinsTaskAnalysisDomain> selectWaitTaskRanking();
	//分析-排行榜-完成任务报表
	public List<ProinsTaskAnalysisDomain> selectFinishTaskRanking();
	//分析-排行榜-任务用时报表
	public List<ProinsTaskAnalysisDomain> selectTaskDurationRanking();
	
	/**
	 * Takes a single assignee string instead of a parameter map.
	 */
	public List<ProinsTaskAnalysisDomain> findFinishTaskByAssignee(String assignee);
	//分析-排行榜-待办任务报表
	public List<ProinsTaskAnalysisDomain> selectWaitTaskRankingByName(Map<String, String> param);
	//分析-排行榜-完成任务报表
	public List<ProinsTaskAnalysisDomain> selectFinishTaskRankingByName(Map<String, String> param);
	//分析-排行榜-任务用时报表
	public List<ProinsTaskAnalysisDomain> selectTaskDurationRankingByName(Map<String, String> param);
}
