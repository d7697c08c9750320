/*
 * Spring MVC controller that serves URLs ending in the process path segment for waiting, completed
 * and batch task operations. Each handler reads raw request parameters and passes them to
 * InformationDeskService, either directly or wrapped in a BpmnExecutionInfo. It then writes the
 * returned ProcessResult to the response as JSON through JsonUtil, so the handlers return void. No
 * handler checks its parameters first; a missing parameter arrives at the service as null.
 */
package com.hq.bpmn.processinstance.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.TicketVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value="/**/process")
public class InformationDeskController {
	/**
	 * Only the category waiting-task handler uses this logger, to record timing at debug level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(InformationDeskController.class);
	
	/**
	 * The qualifier picks the service bean named "unifyInforDeskServiceImpl" among all beans of
	 * this type, so every handler uses that one implementation.
	 */
	@Autowired
	@Qualifier("unifyInforDeskServiceImpl")
	private InformationDeskService informationDeskService;
	
	/**
	 * 根据用户和流程类别来查询待办任务
	 */
	@RequestMapping(value="/findWaitingTasksByUserAndCategory")
	public void getWaitingTasksByUserAndCategory(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Measures the service call in milliseconds. For example, a start time of 1000 and an end
		// time of 1250 gives 250. The debug message is built whatever the log level, so
		// getResult().size() runs on every request.
		long timeMillies = System.currentTimeMillis();
		ProcessResult<List<BpmnTicket>> pr = informationDeskService.queryNativeWaitingTasksByUserAndCategory(bpmnExecutionInfo);
		timeMillies = System.currentTimeMillis() - timeMillies;
		logger.debug("通过类别和用户查询代办任务，SQL查询时间：" + timeMillies + " 代办个数：" + pr.getResult().size());
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping(value = "/findWaitingTasksByUser")
	public void findWaitingTasksByUser(HttpServletRequest request,
			HttpServletResponse response){
		String userId = request.getParameter("userId");
		// Unlike the category handler, this one passes only the user id string and does no timing.
		ProcessResult<List<BpmnTicket>> pr = informationDeskService.queryNativeWaitingTasksByUser(userId);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	/**
	 * 根据指定的流程类别与过渡环节名称，查询所能批量流转的动作序列（跳转动作和按钮展示样式）
	 * @param request
	 * @param response
	 */
	@RequestMapping("/getBatchBpmnPre")
	public void getBatchBpmnPreAction(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String bpmnBatchTransition = request.getParameter("bpmnBatchTransition");
		ProcessResult<BpmnSequenceExtend> pr = informationDeskService.queryBatchBpmnPreAction(bpmnType, bpmnBatchTransition);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	/**
	 * 根据任务ID集合批量完成任务
	 * <pre>
	 * variable 变量内容，格式如下
	 * [{"key":"grouptNo","value":"测试分公司1"},{"key":"grouptNo","value":"测试公司"}]
	 * key表示键，value表示值
	 * </pre>
	 * @param request
	 * @param response
	 */
	@RequestMapping("/batchCompleteTasks")
	public void completeBatchTasks(HttpServletRequest request,
			HttpServletResponse response) {
		
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		String bpmnBatchTransition = request.getParameter("bpmnBatchTransition");
		
		String ticketVariables = request.getParameter("batchTicketVariables");
		// Two modes are chosen here. A present batchTicketVariables parameter goes to the
		// per-ticket path, unless it is the literal text "null", which is handled the same as an
		// absent parameter.
		if (ticketVariables != null && !"null".equals(ticketVariables)) {
			// 利用json-lib转化成复杂对象
			Map<String, Class> classMap = new HashMap<String,Class>();
			classMap.put("ticketVariables", TicketVariable.class);
			
			// The parameter must be JSON array text. Each element becomes one BatchTicketVariable.
			JSONArray jsonArray = JSONArray.fromObject(ticketVariables);
			BatchTicketVariable[] array = (BatchTicketVariable[])JSONArray.toArray(jsonArray, BatchTicketVariable.class, classMap);
			// Arrays.asList gives a fixed-size list backed by the array. Adding to it or removing
			// from it throws UnsupportedOperationException.
			List<BatchTicketVariable> batchTicketVariables = Arrays.asList(array);
			
			ProcessResult<List<BpmnBatchCompleteResult>> pr = informationDeskService.batchCompleteBpmnTaskWithNextTask(userId, bpmnType, batchTicketVariables, bpmnBatchTransition);
			JsonUtil.outPutPRToJSON(pr, response);
			
		} else {
			// Fallback path: the ticketIds string goes unchanged into the single ticketId field.
			// The variable JSON text is passed unparsed, and the service must parse both.
			String ticketIds = request.getParameter("ticketIds");
			String variable = request.getParameter("variable");

			BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
			bpmnExecutionInfo.setUserId(userId);
			bpmnExecutionInfo.setBpmnType(bpmnType);
			bpmnExecutionInfo.setTicketId(ticketIds);
			bpmnExecutionInfo.setVariable(variable);

			ProcessResult<List<BpmnBatchCompleteResult>> pr = informationDeskService.batchCompleteBpmnTask(bpmnExecutionInfo, bpmnBatchTransition);
			JsonUtil.outPutPRToJSON(pr, response);
		}
		
	}
	/**
	 * 查询已办任务，根据用户和流程类别
	 * @param request
	 * @param response
	 */
	@RequestMapping(value="/completedTask")
	public void findCompletedTasksByUserAndCategory(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		// Completed-task lookup. Unlike the waiting-task handlers, it passes the two strings
		// directly rather than wrapping them in a BpmnExecutionInfo.
		ProcessResult<List<BpmnTicket>> pr = informationDeskService.queryHisTaskByUserAndCategory(userId, bpmnType);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping(value="/getBatchSequence")
	public void getBathCompleteSequence(HttpServletRequest request,
			HttpServletResponse response){
		String bpmnType = request.getParameter("bpmnType");
		String userId = request.getParameter("userId");
		
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		
		// The service returns a list of custom buttons for the user and type. These serve as the
		// choices for batch completion.
		ProcessResult<List<BpmnCustomButton>> pr = informationDeskService.queryBathCompleteSequence(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping(value="/getSqlOfWaitingTask")
	public void getSqlOfNativeWaitingTasksByUserCategory(HttpServletRequest request,
			HttpServletResponse response){
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		
		// Takes the same user and type inputs as the waiting-task query, but the service result
		// here is a single string, not a task list.
		ProcessResult<String> pr = informationDeskService.querySqlOfNativeWaitingTasksByUserCategory(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}
}
