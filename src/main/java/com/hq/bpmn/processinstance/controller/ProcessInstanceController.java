/*
 * Exposes workflow operations as Spring MVC endpoints that read plain request parameters and write
 * a ProcessResult back as JSON through JsonUtil.outPutPRToJSON. Most handlers follow one path:
 * they copy bpmnType, ticketId, userId and variable into a fresh BpmnExecutionInfo, sometimes turn
 * the JSON in the "bpmnProcess" parameter into a BpmnProcess with json-lib, and pass both to one
 * of the injected services. The only state shared across requests is the set of service references
 * Spring injects. Only setBpmnProcess and setToBeSupplement catch service exceptions and turn them
 * into a failed result; in every other handler an exception leaves the method.
 */
package com.hq.bpmn.processinstance.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.service.BpmnProcInstService;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSubTask;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.service.BpmnPathService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.unify.service.BpmnService;
import com.hq.bpmn.unify.service.FreeBpmnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ProcessInstanceController {

    /**
     * The logger is used only by the two handlers that catch exceptions, to record the failure
     * together with its ticketId.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(ProcessInstanceController.class);

    @Autowired
    @Qualifier("processInstanceServiceImpl")
    protected ProcessInstanceService processInstanceService = null;
    // 路径
    @Autowired
    @Qualifier("bpmnPathServiceImpl")
    private BpmnPathService bpmnPathService = null;
    
    /**
     * Injected by type without a qualifier. It is used only by getCountersignInfo for its three
     * countersign lookups.
     */
    @Autowired
    protected FreeBpmnService freeBpmnService = null;

    /**
     * Only handleEnd uses this service.
     */
    @Autowired
    @Qualifier("bpmnService")
    protected BpmnService bpmnService = null;

    /**
     * Only deleteProcess uses this service.
     */
    @Autowired
    private BpmnProcInstService bpmnProcInstService = null;

	/**
	 * 获得bpmn当前状态(节点及节点应办人)
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getBpmnState")
	public void getBpmnState(HttpServletRequest request,
			HttpServletResponse response) {
		// getParameter returns null for an absent parameter, and these values reach the service as
		// they are, with no check.
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The query sees only the process type and the ticket, so the returned tickets describe
		// the ticket as a whole, whoever the caller is.
		ProcessResult<List<BpmnTicket>> pr = processInstanceService
				.queryBpmnState(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获得bpmn当前复合执行动作项（BpmnSequenceExtend）
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getPreAction")
	public void getBpmnPreAction(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String userId = request.getParameter("userId");
		String bpmnProcessString = request.getParameter("bpmnProcess");
		// json-lib maps the keys of the JSON object onto BpmnProcess properties with the same
		// names. The parameter must therefore hold a single JSON object, not an array.
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setUserId(userId);
		// Unlike getBpmnState, the user id is also set, so the service can narrow the actions to
		// what this user may do from the given process step.
		ProcessResult<List<BpmnSequenceExtend>> pr = processInstanceService
				.queryBpmnPreActionByUserId(bpmnExecutionInfo, bpmnProcess);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获得bpmn按钮或节点的应办人。
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getButtonUsers")
	public void getButtonUsers(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String userId = request.getParameter("userId");
		String taskId = request.getParameter("taskId");// 为特殊节点准备的。有些节点没有按钮。
		String bpmnProcessString = request.getParameter("bpmnProcess");
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);
		// Of the parsed BpmnProcess only its id is passed on. taskId allows nodes that have no
		// button to be queried directly, with the ticket and user as further criteria.
		ProcessResult<List<String>> pr = processInstanceService
				.queryBpmnCustomButtonUsers(bpmnProcess.getId(), taskId,
						ticketId, userId);
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * 获得内部会签信息<br>
	 * 如果当前节点有内部会签的任务
	 * 若是当前节点有两个同时的子任务都有内部会签任务，取第一个人的
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getCountersignInfo")
	public void getCountersignInfo(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String userId = request.getParameter("userId");
		String taskId = request.getParameter("taskId");// 为特殊节点准备的。有些节点没有按钮。
		String bpmnProcessString = request.getParameter("bpmnProcess");
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);
		//获取未发送的
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("taskId", taskId);
		param.put("startUserId", userId);
		// The first query looks for waiting inner countersigns that this user started on the given
		// task. The map keys "taskId" and "startUserId" must match the names the service expects.
		List<BpmnCountersign> bpmnCountersigns = freeBpmnService.selectWaitingInnerCountersignByStartUid(param);
		String pId = "";
		List<BpmnCountersign> list = null;
		// If any were found, the pId of the first one is used, as the method's javadoc describes.
		// The second query then returns every waiting countersign on the task with that pId, not
		// only those started by this user. For example, if the user started entries with pId P1,
		// the response lists all waiting P1 entries for the task.
		if(bpmnCountersigns.size() > 0){
			pId = bpmnCountersigns.get(0).getpId();
	    	//若有pId，所有
			Map<String,Object> countersignParam = new HashMap<String, Object>();
			countersignParam.put("taskId", taskId);
			countersignParam.put("pId", pId);
			list = freeBpmnService.selectWaitingInnerCountersignByPid(countersignParam);
	    }else{
	    	//否则需要用结束人查
	    	list = freeBpmnService.selectHiInnerCountersignByTaskIdAndStartUserId(taskId, userId);
	    }
		// The result is built here and always marked successful. Whichever list the branch
		// produced is returned, including an empty one.
		ProcessResult<List<BpmnCountersign>> pr = new ProcessResult<List<BpmnCountersign>>();
		pr.setSuccess(true);
        pr.setResult(list);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获得bpmn的流程变量。如formkey等
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getProcessVariables")
	public void getProcessVariables(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The map comes straight from the service and is written out as JSON without changes.
		ProcessResult<Map<String, Object>> pr = processInstanceService
				.queryProcessVariables(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 审批。进入并审批
	 * 
	 * @param request
	 * @param response
	 * @throws BpmnException
	 */
	@RequestMapping(value = "/setProcess")
	public void setBpmnProcess(HttpServletRequest request,
			HttpServletResponse response) throws BpmnException {
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String bpmnProcessString = request.getParameter("bpmnProcess");
		String variable = request.getParameter("variable");
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);

		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);

		// The result object is created before the try, so the catch block has something to fill.
		// On success it is replaced by the service's own result.
		ProcessResult<String> pr = new ProcessResult<String>();
		try {
			pr = processInstanceService.runBpmnProcess(bpmnExecutionInfo,
					bpmnProcess);
		} catch (Exception e) {
			// Any exception, not only BpmnException, is logged and sent back as success=false with
			// the exception message as the result. The client therefore always receives a JSON
			// answer from this endpoint.
			logger.error("runBpmnProcess failed, ticketId=" + ticketId, e);
			pr.setSuccess(false);
			pr.setResult(e.getMessage());
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * 设置节点待补件<br>
	 * 
	 * @param request
	 * @param response
	 * @throws BpmnException
	 */
	@RequestMapping(value = "/setToBeSupplement")
	public void setToBeSupplement(HttpServletRequest request,
			HttpServletResponse response) throws BpmnException {
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String taskKey = request.getParameter("taskKey");//当前节点的taskKey
        // 获取历史的任务id
		String taskId = request.getParameter("taskId");
		String variable = request.getParameter("variable");
		
		// 不使用请求中的variable，改用固定变量：[{'name':'processJumpTaskReason','type':'String','value':'ru_supplement'}]
		ProcessResult<String>  presult = processInstanceService.queryHistoryTaskByTaskIdAndTaskKey(taskId, taskKey);
		BpmnProcess bpmnProcess = new BpmnProcess();
		bpmnProcess.setId(taskKey + "," + presult.getResult());
		// Type 11 and the history taskId are set on a locally built BpmnProcess, so nothing in
		// this request can choose a different action type.
		bpmnProcess.setType(11);
		bpmnProcess.setTaskId(taskId);

		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable("[{'name':'processJumpTaskReason','type':'String','value':'ru_supplement'}]");

		ProcessResult<String> pr = new ProcessResult<String>();
		// Uses the same catch-and-report handling as setBpmnProcess, with its own log message so
		// failures from the two endpoints can be told apart.
		try {
			pr = processInstanceService.runBpmnProcess(bpmnExecutionInfo,
					bpmnProcess);
		} catch (Exception e) {
			logger.error("setToBeSupplement failed, ticketId=" + ticketId, e);
			pr.setSuccess(false);
			pr.setResult(e.getMessage());
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 开始那流程！开始bpmn流程
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/newProcess")
	public void startBpmnProcess(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = request.getParameter("userId");
		String ticketId = request.getParameter("ticketId");
		String bpmnType = request.getParameter("bpmnType");
		String variable = request.getParameter("variable");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// Starts a new process instance for the ticket. The variable string is passed through as
		// the client sent it, with no parsing here.
		ProcessResult<String> pr = processInstanceService
				.createBpmnProcess(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获得bpmn的待选路径信息
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getPath")
	public void getBpmnPath(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Pending paths come from bpmnPathService rather than the process instance service. The
		// same two fields as getBpmnState identify the instance.
		ProcessResult<List<BpmnPath>> pr = bpmnPathService
				.queryBpmnPath(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获得bpmn的历史路径信息
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getHisNode")
	public void getBpmnHisNode(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Same inputs as getBpmnPath, but the query returns history nodes instead of pending
		// paths.
		ProcessResult<List<BpmnPath>> pr = bpmnPathService
				.queryBpmnHisNod(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获取启动bpmn实例需要动作信息
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getProcess")
	public void getBpmnProcess(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String variable = request.getParameter("variable");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// Returns the list of BpmnProcess actions available for the ticket. The user id and
		// variable are included so the service can evaluate them for this caller.
		ProcessResult<List<BpmnProcess>> pr = processInstanceService
				.queryBpmnProcess(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 获取subtask
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getSubTask")
	public void getSubTask(HttpServletRequest request,
			HttpServletResponse response) {
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String variable = request.getParameter("variable");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// The response is a map from string keys to lists of subtasks, as the service produces it.
		ProcessResult<Map<String, List<BpmnSubTask>>> pr = processInstanceService
				.queryBpmnSubTask(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * 创建subtask
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/createSubTask")
	public void createSubTask(HttpServletRequest request,
			HttpServletResponse response) {
		String parentTaskId = request.getParameter("parentTaskId");
		String assignee = request.getParameter("assignee");
		String subTaskName = request.getParameter("subTaskName");
		String isProxy = request.getParameter("isProxy");
		BpmnSubTask bpmnSubTask = new BpmnSubTask();
		bpmnSubTask.setParentTaskId(parentTaskId);
		bpmnSubTask.setSubTaskAssignee(assignee);
		bpmnSubTask.setSubTaskName(subTaskName);
		// The owner is set to the same value as the assignee, so the new subtask starts out owned
		// by the person who is to do it. isProxy is stored as the raw parameter string.
		bpmnSubTask.setSubTaskOwner(assignee);
		bpmnSubTask.setIsProxy(isProxy);
		ProcessResult<String> pr = processInstanceService
				.createSubTask(bpmnSubTask);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 执行subtask
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/exeSubTask")
	public void exeSubTask(HttpServletRequest request,
			HttpServletResponse response) {
		// The request parameter is named "taskId", but it identifies the subtask to execute, not
		// its parent task.
		String subTaskId = request.getParameter("taskId");
		BpmnSubTask bpmnSubTask = new BpmnSubTask();
		bpmnSubTask.setTaskId(subTaskId);
		ProcessResult<String> pr = processInstanceService
				.exeSubTask(bpmnSubTask);
		JsonUtil.outPutPRToJSON(pr, response);		
	}

	/**
	 * 获得可退回节点表
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/getBackNodes")
	public void getBackNodes(HttpServletRequest request,
			HttpServletResponse response) {
		String taskId = request.getParameter("taskId");
		String bpmnProcessString = request.getParameter("bpmnProcess");
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);

		// Only the id from the parsed BpmnProcess and the current taskId decide which nodes can be
		// returned to.
		ProcessResult<List<Map<String, String>>> pr = processInstanceService
				.queryBpmnBackButtonNodes(bpmnProcess.getId(), taskId);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 处理 结束节点
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/handleEnd")
	public void handleEnd(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnProcessString = request.getParameter("bpmnProcess");
		// The JSON is still parsed here, although the end handling below takes only the user, the
		// process type and the ticket.
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);

		String userId = request.getParameter("userId");
		String ticketId = request.getParameter("ticketId");
		String bpmnType = request.getParameter("bpmnType");
		
		// All end-node handling is delegated to bpmnService with these three strings.
		ProcessResult<String> pr = bpmnService.handleEnd(userId, bpmnType, ticketId);
		
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * 删除流程实例及历史信息
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/deleteProcess")
	public void deleteProcess(HttpServletRequest request,
			HttpServletResponse response) {
		String bpmnProcessString = request.getParameter("bpmnProcess");
		BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject
				.fromObject(bpmnProcessString), BpmnProcess.class);
		// The process instance id comes from the client's JSON rather than from a separate
		// parameter. It is passed with true as the second argument to remove the instance together
		// with its related records.
		String procInstId = bpmnProcess.getProcessInstanceId();
		ProcessResult<String> pr = bpmnProcInstService.deleteProcInstAllInfoByPiId(procInstId, true);
		JsonUtil.outPutPRToJSON(pr, response);
	}
}
