/*
 * Exposes workflow operations as HTTP handlers under any path ending in processinstance. Each
 * handler reads plain request parameters, packs the ticket-related ones into a BpmnExecutionInfo
 * where the service takes one, calls a service and writes the returned ProcessResult to the
 * response as JSON. Queries about variables, available processes, privileges and table fields, and
 * the process run in setBpmnProcess, go through the injected UnifyService. State changes such as
 * retract, stop, delete, batch revoke and return, transfer, countersign and circulation go through
 * freeBpmnService, and history lookups go through processInstanceService; both come from
 * ProcessInstanceController. Apart from these service references no state is kept between
 * requests.
 */
package com.hq.bpmn.unify.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.common.util.WfBeanFactory;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.controller.ProcessInstanceController;
import com.hq.bpmn.unify.bean.BpmnTableSecu;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.service.BpmnService;
import com.hq.bpmn.unify.service.UnifyService;
import com.hq.bpmn.unify.service.impl.simple.BpmnServiceSimpleImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 流程统一入口
 * 
 */
@Controller
@RequestMapping(value = "/**/processinstance")
public class UnifyController extends ProcessInstanceController {

	private static final Logger logger = LoggerFactory.getLogger(UnifyController.class);
    /**
     * Spring injects this service; the controller bean is a singleton by default, so one instance
     * serves every request.
     */
    @Autowired
    private UnifyService unifyService;
    
    /**
     * 根据action参数批量创建流程、批量完成、批量撤回或批量退回流程任务
     *
     * @param request,response
     * @throws BpmnException
     */
    @RequestMapping(value = "/simpleTest")
    public void simpleTest(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        // All inputs are raw request parameters; an absent parameter arrives as null from
        // getParameter and is passed on to the service unchanged.
        String userId = request.getParameter("userId");
        String bpmnType = request.getParameter("bpmnType");
        // ticketIds carries several tickets in one string and is handed to the service without
        // being split here.
        String ticketIds = request.getParameter("ticketIds");
        String bpmnBatchTransition = request.getParameter("bpmnBatchTransition");
        // The variable payload is fixed to an empty string, so create and complete run here
        // without caller-supplied variables.
        String variable = "";
        String action = request.getParameter("action");

        // The simple implementation is looked up from WfBeanFactory on each call instead of using
        // the injected services, so this handler always runs BpmnServiceSimpleImpl.
        BpmnService bpmnService = WfBeanFactory.getBean(BpmnServiceSimpleImpl.class);
        ProcessResult<List<BpmnBatchCompleteResult>> pr = null;
        // Dispatches on action: create, complete, revoke or return; any other value, including a
        // missing action, matches no branch and leaves pr null, and that null is what gets written
        // at the end.
        if ("create".equals(action)) {
            // Creation yields a list of BpmnTicket rather than batch-complete results, so it
            // cannot share pr and is written and returned right away.
            ProcessResult<List<BpmnTicket>> pr1 = bpmnService.batchCreateBpmnProcessWithNextTask(userId, bpmnType, ticketIds, variable);

            JsonUtil.outPutPRToJSON(pr1, response);
            return;

        } else if ("complete".equals(action)) {
            // Only the complete branch forwards bpmnBatchTransition; revoke and return pass an
            // empty string in that last position instead.
            pr = bpmnService.batchCompleteBpmnTaskWithNextTask_Reconstruction(userId, bpmnType, ticketIds, bpmnBatchTransition, variable);
            // Each batch result is also echoed to standard output before the JSON is written.
            System.out.println(pr.toString());
        } else if ("revoke".equals(action)) {
            pr = bpmnService.batchRevokeBpmnTask(userId, bpmnType, ticketIds, "");
            System.out.println(pr.toString());
        } else if ("return".equals(action)) {
            pr = bpmnService.batchReturnBpmnTask(userId, bpmnType, ticketIds, "");
            System.out.println(pr.toString());
        }
        // Reached by the complete, revoke and return branches, and by unmatched actions with pr
        // still null.
        JsonUtil.outPutPRToJSON(pr, response);
    }
    
    
    /**
     * 根据bpmnType和ticketId获取流程变量
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/getVariable")
    public void getBpmnVariable(HttpServletRequest request, HttpServletResponse response) {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        // Only type and ticket are set for a variable lookup; user and variable stay unset on the
        // execution info.
        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);

        ProcessResult<List<BpmnVariable>> pr = unifyService.queryBpmnVariable(bpmnExecutionInfo);
        JsonUtil.outPutPRToJSON(pr, response);

    }

    /**
     * 根据userId、bpmnType、ticketId、bpmnProcess和variable执行流程
     *
     * @param request
     * @param response
     * @throws BpmnException
     */
    @RequestMapping(value = "/setProcess")
    @Override
    public void setBpmnProcess(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        String userId = request.getParameter("userId");
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        // bpmnProcess arrives as a JSON object string, which is converted below with json-lib
        // (JSONObject.fromObject, then toBean) by matching keys to BpmnProcess properties, so the
        // JSON has to be parsed before the service is called.
        String bpmnProcessString = request.getParameter("bpmnProcess");
        String variable = request.getParameter("variable");
        //根据json获取bpmnProcess对象
        BpmnProcess bpmnProcess = (BpmnProcess) JSONObject.toBean(JSONObject.fromObject(bpmnProcessString), BpmnProcess.class);
        //构造bpmnExecutionInfo对象
        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        // The execution info carries who acts, on which type and ticket, with which variables; the
        // chosen BpmnProcess travels beside it as a separate argument to runBpmnProcess.
        bpmnExecutionInfo.setUserId(userId);
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);
        bpmnExecutionInfo.setVariable(variable);

        ProcessResult<String> pr = unifyService.runBpmnProcess(bpmnExecutionInfo, bpmnProcess);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据userId、bpmnType、ticketId和variable获取所有可以处理的任务
     *
     * @param request
     * @param response
     */
    @Override
	@RequestMapping(value = "/getProcess")
	public void getBpmnProcess(HttpServletRequest request, HttpServletResponse response) {
		// Overrides the parent's getBpmnProcess, so the process list this controller returns comes
		// from UnifyService.queryBpmnProcess.
		String userId = request.getParameter("userId");
		String bpmnType = request.getParameter("bpmnType");
		String ticketId = request.getParameter("ticketId");
		String variable = request.getParameter("variable");

		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);

		// 构建此对象后进行逻辑处理，得到ProcessResult对象
		ProcessResult<List<BpmnProcess>> pr = unifyService.queryBpmnProcess(bpmnExecutionInfo);
		JsonUtil.outPutPRToJSON(pr, response);
	}

    /**
     * 根据bpmnType、ticketId、retractDestinationKey撤回流程指定步骤
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/retractBpmn")
    public void setBpmnRetract(HttpServletRequest request, HttpServletResponse response) {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        // retractDestinationKey is stored as the destination key, and changeBpmnToDesinationTask
        // moves the ticket's process to that task; no user is set on this request.
        String retractDestinationKey = request.getParameter("retractDestinationKey");

        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);
        bpmnExecutionInfo.setDestinationKey(retractDestinationKey);

        ProcessResult<String> pr = freeBpmnService.changeBpmnToDesinationTask(bpmnExecutionInfo);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据bpmnType、ticketId获取流程走过的节点
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/getNodes")
    public void getBpmnTaskNodes(HttpServletRequest request, HttpServletResponse response) {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");

        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);

        ProcessResult<List<BpmnPath>> pr = freeBpmnService.queryBpmnTaskNodes(bpmnExecutionInfo);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据bpmnType、ticketId 停止流程
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/stopBpmnProcess")
    public void stopBpmnProcess(HttpServletRequest request, HttpServletResponse response) {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);
        // Stop and delete take the same input, type plus ticket, and differ only in which
        // freeBpmnService call is made.
        ProcessResult<String> pr = freeBpmnService.stopBpmnProcess(bpmnExecutionInfo);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据bpmnType、ticketId 删除流程
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/deleteBpmnProcess")
    public void deleteBpmnProcess(HttpServletRequest request, HttpServletResponse response) {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);
        ProcessResult<String> pr = freeBpmnService.deleteBpmnProcess(bpmnExecutionInfo);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据userId、bpmnType、ticketIds 批量撤回流程任务
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/batchRevokeBpmnTask")
    public void batchRevokeBpmnTask(HttpServletRequest request, HttpServletResponse response) {
        String userId = request.getParameter("userId");
        String bpmnType = request.getParameter("bpmnType");
        String ticketIds = request.getParameter("ticketIds");
        // The trailing empty string fills the same fourth argument that simpleTest also leaves
        // empty for revoke; ticketIds goes through as one string.
        ProcessResult<List<BpmnBatchCompleteResult>> pr = freeBpmnService.batchRevokeBpmnTask(userId, bpmnType, ticketIds, "");
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据userId、bpmnType、ticketIds 批量退回流程任务
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/batchReturnBpmnTask")
    public void batchReturnBpmnTask(HttpServletRequest request, HttpServletResponse response) {
        String userId = request.getParameter("userId");
        String bpmnType = request.getParameter("bpmnType");
        String ticketIds = request.getParameter("ticketIds");
        // Same shape as batch revoke, with the same empty fourth argument, but calls the return
        // operation.
        ProcessResult<List<BpmnBatchCompleteResult>> pr = freeBpmnService.batchReturnBpmnTask(userId, bpmnType, ticketIds, "");
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据userId, bpmnType, ticketId 查询用户在某节点的操作功能
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/getPrivilege")
    public void getPrivilegeByUserIdBpmnTypeAndTicketId(HttpServletRequest request, HttpServletResponse response) {
        String userId = request.getParameter("userId");
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        // Privileges are looked up directly from the three parameters, without building an
        // execution info.
        ProcessResult<BpmnTaskPrivilege> pr = unifyService.queryPriByUserIdAndBpmnTypeAndTicketId(userId, bpmnType, ticketId);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据userId、bpmnType、ticketId 、variable一步完成启动流程任务
     *
     * @param request
     * @param response
     * @throws BpmnException
     */
    @RequestMapping(value = "/oneStepCompleteBpmnProcess")
    public void oneStepCompleteBpmnProcess(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        String userId = request.getParameter("userId");
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        String variable = request.getParameter("variable");
        //构造bpmnExecutionInfo对象
        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setUserId(userId);
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setTicketId(ticketId);
        bpmnExecutionInfo.setVariable(variable);
        // getResult is taken directly, so the status inside the ProcessResult is not checked here;
        // a null list skips the loop and leaves pr null.
        List<BpmnProcess> list =unifyService.queryBpmnProcess(bpmnExecutionInfo).getResult();
         ProcessResult<List<BpmnBatchCompleteResult>> pr = null;
         if(list != null){
        	 // Every available process is completed in turn with the same execution info, and pr
        	 // is overwritten on each pass, so only the last process's result reaches the
        	 // response; an empty list writes null.
        	 for (BpmnProcess bpmnProcess : list) {
        		 pr = freeBpmnService.runOneStepCompleteProcess(bpmnExecutionInfo,bpmnProcess);
           	}
         }
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 转办动作
     *
     * @param request
     * @param response
     * @throws BpmnException
     */
    @RequestMapping(value = "/tranformDealAction")
    public void tranformDealAction(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        String userId = request.getParameter("userId");
        String taskId = request.getParameter("taskId");
        String taskKey = request.getParameter("taskKey");
        String destUserId = request.getParameter("destUserId");
        String variable = request.getParameter("variable");

        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();

        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setUserId(userId);
        bpmnExecutionInfo.setTicketId(ticketId);
        // taskKey is carried as the destination key, while the receiving user and the current
        // taskId are passed as separate arguments to the transfer call.
        bpmnExecutionInfo.setDestinationKey(taskKey);
        bpmnExecutionInfo.setVariable(variable);

        // 转办给目标用户
        ProcessResult<String> pr = freeBpmnService.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, destUserId, taskId, true);

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 加签动作
     *
     * @param request
     * @param response
     * @throws BpmnException
     */
    @RequestMapping(value = "/innerCountersignAction")
    public void innerCountersignAction(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        String userId = request.getParameter("userId");
        //这里的taskId为当前任务的Id
        String taskId = request.getParameter("taskId");
        // pId defaults to empty and is reassigned only in the two cases below; if this user has
        // already started a waiting countersign on the task, it stays empty.
        String pId = "";

        //查询countersigns表中当前任务是否存在当前用户发起的待办加签记录
        Map<String, Object> countsignParam = new HashMap<String, Object>();
        // Two lookups on the same taskId: first the waiting countersigns this user started, then
        // those in which this user is the assignee.
        countsignParam.put("taskId", taskId);
        countsignParam.put("startUserId", userId);
        List<BpmnCountersign> bpmnCountersignList = freeBpmnService.selectWaitingInnerCountersignByStartUid(countsignParam);

        //查询countersigns表中当前任务是否存在当前用户作为被加签人的待办记录
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("taskId", taskId);
        param.put("assignee", userId);
        List<BpmnCountersign> clist = freeBpmnService.selectWaitingInnerCountersignByUid(param);

        //发起人和被加签人都不属于countersigns表的任务，那就说明该任务是正常流程发起的待办任务
        if (bpmnCountersignList.size() == 0 && clist.size() == 0) {
            pId = taskId;
        }
        //当前用户是被加签人且未发起加签时，以该加签记录作为父级
        if (clist.size() >0 && bpmnCountersignList.size() == 0) {
        	// When several waiting records match, only the first one in the list becomes the
        	// parent.
        	pId = clist.get(0).getId();
        }


        String taskKey = request.getParameter("taskKey");
        String destUserId = request.getParameter("destUserId");
        String variable = request.getParameter("variable");


        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();

        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setUserId(userId);
        bpmnExecutionInfo.setTicketId(ticketId);
        bpmnExecutionInfo.setDestinationKey(taskKey);
        bpmnExecutionInfo.setVariable(variable);
        // Arguments are the current task, the parent chosen above, the user being added, and the
        // user adding them, in that order.
        ProcessResult<String> pr = freeBpmnService.createWaitingInnerCountersign(taskId, pId, destUserId, userId);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 传阅动作
     *
     * @param request
     * @param response
     * @throws BpmnException
     */
    @RequestMapping(value = "/readingDealAction")
    public void tranformReadingDealAction(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        String bpmnType = request.getParameter("bpmnType");
        String ticketId = request.getParameter("ticketId");
        String taskId = request.getParameter("taskId");
        String destUserId = request.getParameter("destUserId");
        String readingType = request.getParameter("readingType");
        // The userId parameter names the sender of the circulation; readingType is passed to the
        // service untouched.
        String launchUserId = request.getParameter("userId");


        // The third argument is always empty here; the others follow the service's order: ticket,
        // task, then recipient, type, reading type and sender.
        ProcessResult<String> pr = freeBpmnService.createWaitingReading(ticketId, taskId, "", destUserId, bpmnType, readingType, launchUserId);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 执行返回动作
     *
     * @param request
     * @param response
     * @throws BpmnException
     */
    @RequestMapping(value = "/exeBackAction")
    public void exeBackAction(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
        String taskId = request.getParameter("taskId");
        String destinationKey = request.getParameter("taskKey");
        String bpmnType = request.getParameter("bpmnType");
        String userId = request.getParameter("userId");
        String ticketId = request.getParameter("ticketId");


        // The history query must run first because its result string, not any request parameter,
        // supplies the user the task is sent back to; pr is then replaced by the transfer result,
        // so only that result reaches the response.
        ProcessResult<String> pr = processInstanceService.queryHistoryTaskByTaskIdAndTaskKey(taskId, destinationKey);
        BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
        bpmnExecutionInfo.setBpmnType(bpmnType);
        bpmnExecutionInfo.setUserId(userId);
        bpmnExecutionInfo.setTicketId(ticketId);
        bpmnExecutionInfo.setDestinationKey(destinationKey);

        // 以历史任务的查询结果作为目标处理人
        pr = freeBpmnService.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, pr.getResult(), taskId, true);
        JsonUtil.outPutPRToJSON(pr, response);
    }


    /**
     * 根据arr参数查询字段名称
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/selectFieldNameByTableIdAndFieldId")
    public void selectFieldNameByTableIdAndFieldId(HttpServletRequest request, HttpServletResponse response) {
        // arr is passed as one raw string; its format is read inside UnifyService, not here.
        String data = request.getParameter("arr");
        ProcessResult<List<Map<String,Object>>> pr = unifyService.selectFieldNameByTableIdAndFieldId(data);
        JsonUtil.outPutPRToJSON(pr, response);

    }


    /**
     * 根据tableName、fieldName查询业务字段
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/selectBusinessFieldsByTableIdAndField")
    public void selectBusinessFieldsByTableIdAndField(HttpServletRequest request, HttpServletResponse response) {
        // The request names tableName and fieldName map onto the query keys tableCode and
        // columnCode, so the service looks the values up under those keys.
        String tableCode = request.getParameter("tableName");
        String columnCode = request.getParameter("fieldName");
        Map<String, String> map = new HashMap<String, String>();
        // 构造查询条件
        map.put("tableCode", tableCode);
        map.put("columnCode", columnCode);
        ProcessResult<List<BpmnTableSecu>> pr = unifyService.selectBusinessFieldsByTableIdAndField(map);

        JsonUtil.outPutPRToJSON(pr, response);
    }
}
