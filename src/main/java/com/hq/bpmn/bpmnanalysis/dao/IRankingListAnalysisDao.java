package com.hq.bpmn.bpmnanalysis.dao;

import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;

import java.util.List;
import java.util.Map;

/**
 * 任务排行榜分析Dao
 */
public interface IRankingListAnalysisDao {

	/**
	 * 统计用户待办任务排行榜
	 * 
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> selectWaitTaskRanking();

	/**
	 * 统计用户完成任务排行榜
	 * 
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> selectFinishTaskRanking();

	/**
	 * 统计用户任务用时排行榜
	 * 
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> selectTaskDurationRanking();

	/**
	 * 查询办理人的所有已完成任务
	 * 
	 * @param assignee
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> findFinishTaskByAssignee(String assignee);

	/**
	 * 按名称统计待办任务排行榜
	 * 
	 * @param param
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> selectWaitTaskRankingByName(Map<String, String> param);

	/**
	 * 按名称统计完成任务排行榜
	 * 
	 * @param param
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> selectFinishTaskRankingByName(Map<String, String> param);

	/**
	 * 按名称统计任务用时排行榜
	 * 
	 * @param param
	 * @return
	 */
	List<ProinsTaskAnalysisDomain> selectTaskDurationRankingByName(Map<String, String> param);
}
