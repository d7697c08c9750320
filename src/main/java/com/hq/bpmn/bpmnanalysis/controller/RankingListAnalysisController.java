/*
 * Serves ranking endpoints under any path ending in rankingListAnalysis. Each reads one request
 * parameter, asks IRankingListAnalysisService for a list of ProinsTaskAnalysisDomain, wraps it in
 * a ProcessResult marked successful and writes it as JSON. Four endpoints put the "name" parameter
 * into a map under the key "name"; findFinishTaskByAssignee passes the "assignee" string as is.
 * The controller holds no state besides the injected service and logger.
 */
package com.hq.bpmn.bpmnanalysis.controller;

import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.service.IRankingListAnalysisService;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 排行榜分析
 *
 */
@Controller
@RequestMapping("/**/rankingListAnalysis")
public class RankingListAnalysisController {

	/**
	 * Used only by the two wait-ranking endpoints.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RankingListAnalysisController.class);

	@Autowired
	private IRankingListAnalysisService rankingListAnalysisService;

	/**
	 * Uses the same service call and the same map as selectWaitTaskRankingByName below, so both
	 * URLs return the same data.
	 */
	@RequestMapping("/selectWaitTaskRanking")
	public void selectWaitTaskRanking(HttpServletRequest request, HttpServletResponse response) {
		// The guard skips reading the parameter for the log line when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug("查询参数 is <===>name like {}", request.getParameter("name"));
		}
		Map<String, String> param = new HashMap<>();
		// An absent parameter is stored as a null value under "name"; HashMap accepts it, and the
		// service receives it unchanged.
		param.put("name", request.getParameter("name"));
		// 等待排行榜分析
		List<ProinsTaskAnalysisDomain> waitTaskAnalysis = rankingListAnalysisService
				.selectWaitTaskRankingByName(param);
		// Built after the query here, unlike in selectWaitTaskRankingByName; the order has no
		// effect on the output.
		ProcessResult<List<ProinsTaskAnalysisDomain>> pr = new ProcessResult<List<ProinsTaskAnalysisDomain>>();
		pr.setResult(waitTaskAnalysis);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 等待时间排行榜
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/selectWaitTaskRankingByName")
	public void selectWaitTaskRankingByName(HttpServletRequest request, HttpServletResponse response) {
		if (logger.isDebugEnabled()) {
			logger.debug("查询参数 is <===>name like {}", request.getParameter("name"));
		}
		ProcessResult<List<ProinsTaskAnalysisDomain>> pr = new ProcessResult<List<ProinsTaskAnalysisDomain>>();
		Map<String, String> param = new HashMap<>();
		param.put("name", request.getParameter("name"));
		List<ProinsTaskAnalysisDomain> waitTaskAnalysis = rankingListAnalysisService
				.selectWaitTaskRankingByName(param);
		pr.setResult(waitTaskAnalysis);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 完成任务排行榜
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/selectFinishTaskRanking")
	public void selectFinishTaskRanking(HttpServletRequest request, HttpServletResponse response) {
		ProcessResult<List<ProinsTaskAnalysisDomain>> pr = new ProcessResult<List<ProinsTaskAnalysisDomain>>();
		Map<String, String> param = new HashMap<>();
		// Same map shape as the wait rankings, sent to the finished-task ranking query.
		param.put("name", request.getParameter("name"));
		List<ProinsTaskAnalysisDomain> finishTaskAnalysis = rankingListAnalysisService
				.selectFinishTaskRankingByName(param);
		pr.setResult(finishTaskAnalysis);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 处理时长排行榜
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/selectTaskDurationRanking")
	public void selectTaskDurationRanking(HttpServletRequest request, HttpServletResponse response) {
		ProcessResult<List<ProinsTaskAnalysisDomain>> pr = new ProcessResult<List<ProinsTaskAnalysisDomain>>();
		Map<String, String> param = new HashMap<>();
		// Same map shape again, sent to the task-duration ranking query.
		param.put("name", request.getParameter("name"));
		List<ProinsTaskAnalysisDomain> taskDurationAnalysis = rankingListAnalysisService
				.selectTaskDurationRankingByName(param);
		pr.setResult(taskDurationAnalysis);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 查询人的所有已完成任务参数assignee
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/findFinishTaskByAssignee")
	public void findFinishTaskByAssignee(HttpServletRequest request, HttpServletResponse response) {
		// Null when absent; passed straight to the service without a map.
		String assignee = request.getParameter("assignee");
		ProcessResult<List<ProinsTaskAnalysisDomain>> pr = new ProcessResult<List<ProinsTaskAnalysisDomain>>();
		List<ProinsTaskAnalysisDomain> findFinishTaskByAssignee = rankingListAnalysisService
				.findFinishTaskByAssignee(assignee);
		pr.setResult(findFinishTaskByAssignee);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);

	}

}
