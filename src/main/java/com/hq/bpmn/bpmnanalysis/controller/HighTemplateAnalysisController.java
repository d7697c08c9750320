/*
 * Serves two JSON endpoints under any path ending in templateAnalysis. Each calls
 * IHighTemplateAnalysisService, wraps the list in a ProcessResult marked successful and writes it
 * with JsonUtil.outPutPRToJSON. findHighTemplateByParam returns per-template instance counts.
 * findTaskCountByDeploymentId returns per-activity task counts for one deployment, together with
 * that deployment's node names.
 */
package com.hq.bpmn.bpmnanalysis.controller;

import com.hq.bpmn.bpmnanalysis.bean.HighTemplateAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.service.IHighTemplateAnalysisService;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;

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
 * bpmn模板分析
 *
 */
@Controller
@RequestMapping("/**/templateAnalysis")
public class HighTemplateAnalysisController {

	private static final Logger logger = LoggerFactory.getLogger(HighTemplateAnalysisController.class);
	@Autowired
	private IHighTemplateAnalysisService highTemplateAnalysisService;
	@Autowired
	private BpmnTemplateDefService bpmnTemplateDefService;

	/**
	 * frame template analysis
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/findHighTemplateByParam")
	public void findHighTemplateByParam(HttpServletRequest request, HttpServletResponse response) {
		// Left empty: no request parameter reaches the service.
		Map<String, String> paramValue = new HashMap<String, String>();
		ProcessResult<List<HighTemplateAnalysisDomain>> pr = new ProcessResult<List<HighTemplateAnalysisDomain>>();
		List<HighTemplateAnalysisDomain> highTemplateAnalysis = highTemplateAnalysisService
				.findHighTemplateProins(paramValue);
		pr.setResult(highTemplateAnalysis);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * task analysis table
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/findTaskCountByDeploymentId")
	public void findTaskCountByDeploymentId(HttpServletRequest request, HttpServletResponse response) {
		// Null when the parameter is absent; it is still put in the map and passed to
		// ActivitiHelper.selectNodeName.
		String deploymentId = request.getParameter("deploymentId");
		Map<String, String> paramValue = new HashMap<String, String>();
		paramValue.put("deploymentId", deploymentId);
		ProcessResult<List<ProinsTaskAnalysisDomain>> pr = new ProcessResult<List<ProinsTaskAnalysisDomain>>();
		List<ProinsTaskAnalysisDomain> taskAnalysis = highTemplateAnalysisService
				.findTaskAnalymentByDeploymentId(paramValue);
		// Removes the first row whose actId starts with "startevent" but is not
		// "startevent_userTask"; for rows "startevent1" and "usertask1", only "startevent1" goes.
		// The break right after remove is required, because continuing a for-each over a list just
		// modified throws ConcurrentModificationException. Every actId reached must be non-null.
		for (ProinsTaskAnalysisDomain p : taskAnalysis) {
			if (p.getActId().startsWith("startevent") && !p.getActId().equals("startevent_userTask")) {
				taskAnalysis.remove(p);
				break;
			}
		}
		// 返回所有节点名称
		Map<String, List<String>> selectNodeMap = ActivitiHelper.selectNodeName(deploymentId);
		// Node names travel in obj, next to the count list in result.
		pr.setObj(selectNodeMap);
		pr.setResult(taskAnalysis);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);

	}
}
