/*
 * Implements the task ranking reports by calling IRankingListAnalysisDao and reordering some
 * results here. Both wait-task rankings are sorted by taskCount descending, and the by-name
 * duration ranking is sorted by duration descending. The finished-task, global duration and
 * assignee queries return the DAO's order unchanged. Sorting is done in place on the list the DAO
 * returns.
 */
package com.hq.bpmn.bpmnanalysis.service.impl;

import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.IRankingListAnalysisDao;
import com.hq.bpmn.bpmnanalysis.service.IRankingListAnalysisService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *	任务排行榜
 */
@Service
public class RankingListAnalysisServiceImpl implements IRankingListAnalysisService{
	@Autowired
	private IRankingListAnalysisDao rankingListAnalysisDao;
	//统计用户待办任务排行榜
	@Override
	public List<ProinsTaskAnalysisDomain> selectWaitTaskRanking() {
		List<ProinsTaskAnalysisDomain> selectWaitTaskRanking = rankingListAnalysisDao.selectWaitTaskRanking();
		// Rewrites actName on each row to actName:tempName before sorting; for example, Approve
		// and Leave become Approve:Leave. The objects returned by the DAO are changed directly.
		for(ProinsTaskAnalysisDomain p : selectWaitTaskRanking) {
			p.setActName(p.getActName() + ":" + p.getTempName());
		}
				
		// Largest taskCount first; Collections.sort is stable, so rows with equal counts keep the
		// DAO order.
		Collections.sort(selectWaitTaskRanking, new Comparator<ProinsTaskAnalysisDomain>() {
			@Override
			public int compare(ProinsTaskAnalysisDomain o1, ProinsTaskAnalysisDomain o2) {
				return o2.getTaskCount().compareTo(o1.getTaskCount());
			}
		});
		return selectWaitTaskRanking;
	}
	//统计用户完成任务排行榜
	@Override
	public List<ProinsTaskAnalysisDomain> selectFinishTaskRanking() {
		// No sort here, so the ranking order is whatever the DAO query returns.
		return rankingListAnalysisDao.selectFinishTaskRanking();
	}
	//统计用户任务用时排行榜 
	@Override
	public List<ProinsTaskAnalysisDomain> selectTaskDurationRanking() {
		return rankingListAnalysisDao.selectTaskDurationRanking();
	}
	
	@Override
	public List<ProinsTaskAnalysisDomain> findFinishTaskByAssignee(String assignee) {
		return rankingListAnalysisDao.findFinishTaskByAssignee(assignee);
	}
	//统计用户待办任务排行榜
	@Override
	public List<ProinsTaskAnalysisDomain> selectWaitTaskRankingByName(Map<String, String> param) {
		// Unlike selectWaitTaskRanking, actName is left as the DAO returned it; only the order
		// changes.
		List<ProinsTaskAnalysisDomain> selectWaitTaskRankingByName = rankingListAnalysisDao.selectWaitTaskRankingByName(param);
		Collections.sort(selectWaitTaskRankingByName, new Comparator<ProinsTaskAnalysisDomain>() {
			@Override
			public int compare(ProinsTaskAnalysisDomain o1, ProinsTaskAnalysisDomain o2) {
				return o2.getTaskCount().compareTo(o1.getTaskCount());
			}
		});
		return selectWaitTaskRankingByName;
	}
	//统计用户完成任务排行榜
	@Override
	public List<ProinsTaskAnalysisDomain> selectFinishTaskRankingByName(Map<String, String> param) {
		return rankingListAnalysisDao.selectFinishTaskRankingByName(param);
	}
	//统计用户任务用时排行榜
	@Override
	public List<ProinsTaskAnalysisDomain> selectTaskDurationRankingByName(Map<String, String> param) {
		List<ProinsTaskAnalysisDomain> selectTaskDurationRanking = rankingListAnalysisDao.selectTaskDurationRankingByName(param);
		// Longest duration first; for example, 7200, 60, 3600 become 7200, 3600, 60.
		Collections.sort(selectTaskDurationRanking, new Comparator<ProinsTaskAnalysisDomain>() {
			@Override
			public int compare(ProinsTaskAnalysisDomain o1, ProinsTaskAnalysisDomain o2) {
				return o2.getDuration().compareTo(o1.getDuration());
			}
		});
		
		return selectTaskDurationRanking;
	}
	
	
}
