/*
 * HTTP handlers for running process instances. They cover listing and filtered queries, reading
 * and replacing a task's candidate users, listing template nodes, jumping an instance to another
 * node, and suspending, activating or deleting instances. Each handler copies request parameters
 * into arguments or into a condition map, calls BpmnProcInstService, BpmnTemplateDefService or
 * BpmnService, and writes the ProcessResult to the response as JSON. Optional filters go into the
 * map only when they are non-blank, so an absent key means no filter. The BpmnException declared
 * by several handlers is not caught here, so when it is thrown no JSON is written by the handler.
 */
package com.hq.bpmn.extras.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnProcInst;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.extras.service.BpmnProcInstService;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;
import com.hq.bpmn.unify.service.BpmnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/procInst")
public class BpmnProcInstController {

	private static final Logger logger = LoggerFactory
			.getLogger(BpmnProcInstController.class);
	
	@Autowired
	private BpmnProcInstService bpmnProcInstService;

	@Autowired
	private BpmnTemplateDefService bpmnTemplateDefService;
	
	/**
	 * The qualifier picks the bean named "bpmnService" among the BpmnService beans.
	 */
	@Autowired
	@Qualifier("bpmnService") private BpmnService bpmnService;
	
	public BpmnProcInstController() {

	}

	@RequestMapping("/queryProcInstInfo")
	public void queryProcInstInfo(HttpServletRequest request, HttpServletResponse response) {
		// No parameters are read; the service decides which instances make up "all".
		ProcessResult<List<BpmnProcInst>> pr = bpmnProcInstService.queryProcInstInfo();
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 按 piState、pdCategory、ticketId 查询流程实例，
	 * pdCategory 和 ticketId 为空时不作为条件
	 * @param request
	 * @param response
	 */
	@RequestMapping("/queryProcInstInfoByQueryCondition")
	public void queryProcInstInfoByQueryCondition(HttpServletRequest request, HttpServletResponse response) {
		Map<String , Object> conditionParam = new HashMap<String , Object>();
		String piState = request.getParameter("piState");
		String pdCategory = request.getParameter("pdCategory");
		String ticketId = request.getParameter("ticketId");
		// piState goes into the map even when the parameter is missing, so the key is always
		// present and may hold null.
		conditionParam.put("piState", piState);
		
		if(StringUtils.isNotBlank(pdCategory))
			conditionParam.put("pdCategory", pdCategory);
		
		if(StringUtils.isNotBlank(ticketId))
			conditionParam.put("ticketId", ticketId);
		
		ProcessResult<List<BpmnProcInst>> pr = bpmnProcInstService.queryProcInstInfoByQueryCondition(conditionParam);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/queryCandidateUserByTaskId")
	public void queryCandidateUserByTaskId(HttpServletRequest request, HttpServletResponse response) {
		
		ProcessResult<List<BpmnIdGroup>> pr = new ProcessResult<List<BpmnIdGroup>>();
		String taskId = request.getParameter("taskId");
		// A null or empty taskId fails without calling the service. The pre-built pr is returned
		// with only its failure message set.
		if(taskId != null && !"".equals(taskId))
			pr = bpmnProcInstService.queryCandidateUserByTaskId(taskId);
		else{
			pr.setMessage("当前流程活动节点为空");
			pr.setSuccess(false);
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/updateTaskCandidateUserInfo")
	public void updateTaskCandidateUserInfo(HttpServletRequest request, HttpServletResponse response) {
		
		ProcessResult<String> pr = new ProcessResult<String>();
		Map<String , Object> conditionParam = new HashMap<String , Object>();
		String taskId = request.getParameter("taskId");
		String candidateUserIdsStr = request.getParameter("candidateUserIdsStr");
		if(taskId != null && !"".equals(taskId)){
			conditionParam.put("taskId", taskId);
			// Only taskId is checked. candidateUserIdsStr is passed as one unparsed string and may
			// be null or empty.
			conditionParam.put("candidateUserIdsStr", candidateUserIdsStr);
			pr = bpmnProcInstService.updateTaskCandidateUserInfo(conditionParam);
		}else{
			pr.setMessage("当前流程活动节点为空");
			pr.setSuccess(false);
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/queryAllNodeInfo")
	public void queryAllNodeInfo(HttpServletRequest request, HttpServletResponse response){
		
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<List<BpmnTask>>();
		String bpmnType = request.getParameter("bpmnType");
		// bpmnType is passed unchecked. The ProcessResult built above is discarded and replaced by
		// the service result.
		pr = bpmnTemplateDefService.queryAllNodeInfoByType_recursive(bpmnType);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/skipToDestinationNode")
	public void skipToDestinationNode(HttpServletRequest request, HttpServletResponse response) throws BpmnException{
		
		ProcessResult<String> pr = new ProcessResult<String>();
		 String bpmnType = request.getParameter("bpmnType");
		 String ticketId = request.getParameter("ticketId");
		 String destinationKey = request.getParameter("destinationKey");
		 String userId = request.getParameter("userId");
		 String destinationUserIds = request.getParameter("destinationUserIds");
		 String taskId = request.getParameter("taskId");
		 // Every parameter is passed through as received, without null checks. The fourth argument
		 // is fixed to an empty string and the last to true.
		 pr = bpmnService.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnType, ticketId, destinationKey, "", userId, destinationUserIds, taskId, true);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/queryHiTaskAssigneeInfoByPiIdAndTaskKey")
	public void queryHiTaskAssigneeInfoByPiIdAndTaskKey(HttpServletRequest request, HttpServletResponse response) throws BpmnException{
		String piId = request.getParameter("piId");
		// The task key is read from the "destinationKey" parameter, the same name that
		// skipToDestinationNode uses.
		String taskKey = request.getParameter("destinationKey");
		Map<String , Object> conditionParam = new HashMap<String , Object>();
		conditionParam.put("piId", piId);
		conditionParam.put("taskKey", taskKey);
		ProcessResult<List<BpmnIdUser>> pr = bpmnProcInstService.queryHiTaskAssigneeInfoByPiIdAndTaskKey(conditionParam);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/queryProcInstAllInfoByCondition")
	public void queryProcInstAllInfoByCondition(HttpServletRequest request, HttpServletResponse response) throws BpmnException{
		
		String pdCategory = request.getParameter("pdCategory");
		
		String processTitle = request.getParameter("processTitle");
		String processPdName = request.getParameter("processPdName");
		//流程发起人，现在待处理的人，流程状态都是带查询的条件
		String processStartUser = request.getParameter("processStartUser");
		String currentTaskUser = request.getParameter("currentTaskUser");
		String processState = request.getParameter("processState");
		Map<String , Object> conditionParam = new HashMap<String , Object>();
		
		// Unlike the other filters, pdCategory is always present in the map. A missing parameter
		// becomes "" instead of being left out. For example, a request with only processTitle=abc
		// yields {pdCategory:"", processTitle:"abc"}.
		pdCategory = pdCategory==null?"":pdCategory;
		
		conditionParam.put("pdCategory", pdCategory);
		if(StringUtils.isNotBlank(processTitle)){
			conditionParam.put("processTitle", processTitle);
		}
		if(StringUtils.isNotBlank(processPdName)){
			conditionParam.put("processPdName", processPdName);
		}
		if(StringUtils.isNotBlank(processStartUser)){
			conditionParam.put("processStartUser", processStartUser);
		}
		if(StringUtils.isNotBlank(currentTaskUser)){
			conditionParam.put("currentTaskUser", currentTaskUser);
		}
		if(StringUtils.isNotBlank(processState)){
			conditionParam.put("processState", processState);
		}
		ProcessResult<List<BpmnProcInstInfo>> pr = bpmnProcInstService.queryProcInstAllInfoByCondition(conditionParam);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/suspendProcInstById")
	public void suspendProcInstById(HttpServletRequest request, HttpServletResponse response) throws BpmnException{
		
		String piId = request.getParameter("piId");
		// piId is passed as received, possibly null; any check on it is left to the service.
		ProcessResult<String> pr = bpmnProcInstService.suspendProcInstById(piId);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/activateProcInstById")
	public void activateProcInstById(HttpServletRequest request, HttpServletResponse response) throws BpmnException{
		
		String piId = request.getParameter("piId");
		ProcessResult<String> pr = bpmnProcInstService.activateProcInstById(piId);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	//如果handleType==1 就会删除正在运行的流程实例
	@RequestMapping("/deleteProcInstAllInfoByPiId")
	public void deleteProcInstAllInfoByPiId(HttpServletRequest request, HttpServletResponse response) throws BpmnException{
		String piId = request.getParameter("piId");
		String handleType = request.getParameter("handleType");
		boolean isDeleteRunProcInst = false;
		// Only the exact value "1" sets the flag. A missing handleType, "0" or "true" all leave it
		// false, so running instances are kept.
		if("1".equals(handleType)){
			isDeleteRunProcInst = true;
		}
		ProcessResult<String> pr = bpmnProcInstService.deleteProcInstAllInfoByPiId(piId, isDeleteRunProcInst);
		JsonUtil.outPutPRToJSON(pr, response);
	}

}
