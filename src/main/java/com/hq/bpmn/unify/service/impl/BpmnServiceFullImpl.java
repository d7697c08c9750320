/*
 * Gives callers one entry point for workflow work. Most methods pack their string arguments into a
 * fresh BpmnExecutionInfo, a parameter map or a bean, hand it to one of the injected services, and
 * return that service's ProcessResult. Many state-changing calls pass the returned result through
 * throwException, which turns a fixed set of failure codes into BpmnException; query calls hand
 * results back unchanged. A few methods work directly against the Activiti ProcessEngine: ending a
 * process through its open tasks, checking whether a task has an assignee, and resolving user or
 * group names while scanning personnel allocation expressions. Nothing is shared between calls
 * except the collaborator references set through the setters.
 */
package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.extras.service.BpmnDelegateService;
import com.hq.bpmn.extras.service.BpmnProcInstService;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.processinstance.service.BpmnPathService;
import com.hq.bpmn.processinstance.service.BpmnReadingService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.service.BpmnCodeService;
import com.hq.bpmn.templatedef.service.BpmnTempCategoryService;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.service.BpmnService;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators carry no injection annotation here. They are stored only
 * by the setters below, so each setter must have run before any method that uses the matching
 * field is called.
 */
@Service
public class BpmnServiceFullImpl implements BpmnService {
	
	/**
	 * Used for creating and running instances, state and variable queries, previous-task lookups,
	 * task claiming and privilege checks, and the pretend-finish calls.
	 */
	UnifyService unifyService;
	/**
	 * Used for node jumps, stopping and deleting instances, batch revoke and return, inner
	 * countersigns, reading tasks and delegate details.
	 */
	FreeBpmnService freeBpmnService;
	/**
	 * Answers the history path queries, which differ only by the method called and the flag
	 * argument passed.
	 */
	BpmnPathService bpmnPathService;
	/**
	 * Used for batch completion and batch creation, waiting and history task lists, the SQL text
	 * behind those lists, and task-extension data.
	 */
	InformationDeskService informationDeskService;
	/**
	 * Template definition data: node candidates, node info per user or type, custom buttons by
	 * task key, and deleting definitions by category.
	 */
	BpmnTemplateDefService bpmnTemplateDefService;
	/**
	 * Supplies template categories, including the ones a user may start.
	 */
	BpmnTempCategoryService bpmnTempCategoryService;
	/**
	 * Reading-task store: lists, SQL text and completion of reading tasks.
	 */
	BpmnReadingService bpmnReadingService;
	/**
	 * Used for custom button users, back-button nodes, the current path, history task lookup and
	 * the pretend-finish and freedom-node checks.
	 */
	ProcessInstanceService processInstanceService;
	/**
	 * Raw Activiti engine. It is used directly only by verifyDeptRoleUserExistPersonnelAllocation,
	 * both handleEnd overloads and isReceiveByTaskIdAndUserid.
	 */
	ProcessEngine processEngine;
	/**
	 * Code tables, read here for the personnel allocation codes and their expressions.
	 */
	BpmnCodeService bpmnCodeService;
	/**
	 * Persistence for delegate rules, used by the create, query, delete, state-change and
	 * save-or-update delegate methods.
	 */
	BpmnDelegateService bpmnDelegateService;
	/**
	 * Instance administration: delete or finish (both through deleteProcInstAllInfoByPiId with a
	 * different flag), suspend, activate, condition queries and candidate users.
	 */
	BpmnProcInstService bpmnProcInstService;
	/**
	 * Read only by queryUIdsByAllocation.
	 */
	CandidateUsersService candidateUsersService;
	
	/**
	 * Setter injection point. Every setter in this block just stores the given reference and does
	 * no validation.
	 */
	public void setBpmnProcInstService(BpmnProcInstService bpmnProcInstService) {
		this.bpmnProcInstService = bpmnProcInstService;
	}

	public void setBpmnDelegateService(BpmnDelegateService bpmnDelegateService) {
		this.bpmnDelegateService = bpmnDelegateService;
	}

	public void setBpmnCodeService(BpmnCodeService bpmnCodeService) {
		this.bpmnCodeService = bpmnCodeService;
	}

	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public void setProcessInstanceService(ProcessInstanceService processInstanceService) {
		this.processInstanceService = processInstanceService;
	}
	
	public void setBpmnReadingService(BpmnReadingService bpmnReadingService) {
		this.bpmnReadingService = bpmnReadingService;
	}

	public void setBpmnTempCategoryService(BpmnTempCategoryService bpmnTempCategoryService) {
		this.bpmnTempCategoryService = bpmnTempCategoryService;
	}

	public void setBpmnTemplateDefService(BpmnTemplateDefService bpmnTemplateDefService) {
		this.bpmnTemplateDefService = bpmnTemplateDefService;
	}

	public void setInformationDeskService(InformationDeskService informationDeskService) {
		this.informationDeskService = informationDeskService;
	}

	public void setFreeBpmnService(FreeBpmnService freeBpmnService) {
		this.freeBpmnService = freeBpmnService;
	}

	public void setUnifyService(UnifyService unifyService) {
		this.unifyService = unifyService;
	}
	
	public void setBpmnPathService(BpmnPathService bpmnPathService) {
		this.bpmnPathService = bpmnPathService;
	}
	
	public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
		this.candidateUsersService = candidateUsersService;
	}

	/********************************************************************************************************************************************
	 * 此接口会根据工单id直接在数据库查找工作流实例
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String bpmnType, String ticketId,String bpmnProcess) {
		// json-lib parses the bpmnProcess JSON text and maps its top-level keys onto BpmnProcess
		// properties by name before anything is delegated, so text that is not a JSON object fails
		// here, before UnifyService is reached.
		BpmnProcess bpmnPro = (BpmnProcess) JSONObject.toBean(JSONObject.fromObject(bpmnProcess), BpmnProcess.class);
		// Only type and ticket are set. The four-argument overload differs only in also setting
		// userId and calling queryBpmnPreActionByUserId.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		return unifyService.queryBpmnPreAction(bpmnExecutionInfo, bpmnPro);
	}

	/********************************************************************************************************************************************
	 * 此接口会根据工单id直接在数据库查找工作流实例
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String bpmnType, String ticketId,String bpmnProcess,String userId) {
		BpmnProcess bpmnPro = (BpmnProcess) JSONObject.toBean(JSONObject.fromObject(bpmnProcess), BpmnProcess.class);
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The user id is what routes this overload to the ByUserId variant. Passing null here
		// still takes that route, because the choice is made by overload, not by value.
		bpmnExecutionInfo.setUserId(userId);
		return unifyService.queryBpmnPreActionByUserId(bpmnExecutionInfo, bpmnPro);
	}
	
	/********************************************************************************************************************************************
	 * 此接口会根据工单id直接在数据库查找工作流实例
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnVariable>> queryBpmnVariable(String bpmnType, String ticketId) {
		// Type plus ticket id is the whole request; no user or variable is set, so the listed
		// variables do not depend on who asks.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		return unifyService.queryBpmnVariable(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 此接口会根据工单id直接在数据库查找工作流实例，且会自动完成用户任务
	 * 
	 * @throws BpmnException
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> runBpmnProcess(String userId, String bpmnType, String ticketId, String bpmnProcess,String variable) throws BpmnException {
		// The process description arrives as JSON text and is converted before the execution info
		// is built; a parse failure therefore leaves no partial work behind in this method.
		BpmnProcess bpmnPro = (BpmnProcess) JSONObject.toBean(JSONObject.fromObject(bpmnProcess), BpmnProcess.class);
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The variable string is handed on as given; this class never parses or checks it.
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<String> pr = unifyService.runBpmnProcess(bpmnExecutionInfo, bpmnPro);
		// A failed result whose code is one throwException knows becomes a BpmnException. A failed
		// result with any other code is returned with isSuccess false, so callers still have to
		// check it.
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 此接口会根据工单id直接在数据库查找工作流实例，且会自动完成用户任务
	 * 
	 * @throws BpmnException
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(String userId, String bpmnType, String ticketId,String bpmnProcess, String variable) throws BpmnException {
		BpmnProcess bpmnPro = (BpmnProcess) JSONObject.toBean(JSONObject.fromObject(bpmnProcess), BpmnProcess.class);
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// Same request as runBpmnProcess, but the service returns the tickets for the tasks that
		// follow instead of a single string; failures are converted the same way.
		ProcessResult<List<BpmnTicket>> pr = unifyService.runBpmnProcessWithNextTask(bpmnExecutionInfo, bpmnPro);
		throwException(pr);
		return pr;
	}
	
	/********************************************************************************************************************************************
	 * 根据工单id和工作流类型创建工作流实例
	 * 
	 * @throws BpmnException
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> createBpmnProcess(String userId, String bpmnType, String ticketId, String variable) throws BpmnException {
		// Creation needs no process JSON: the bpmn type selects the definition and the ticket id
		// names the new instance.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// Typical failures here are BPM_0000 (no definition for the type), BPM_0003 (no enabled
		// version), BPM_0001 (user may not start) and BPM_0002 (an instance already exists for
		// this ticket). throwException maps each of them to an exception.
		ProcessResult<String> pr = unifyService.createBpmnProcess(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 根据工单id和工作流类型创建工作流实例，不会去校验人员
	 * @throws BpmnException
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> createBpmnProcessNotVerifyUser(String userId, String bpmnType, String ticketId, String variable) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// Identical request to createBpmnProcess; only the service method differs, which is named
		// as skipping the user check. BPM_0001 is therefore not expected here, though
		// throwException would still map it.
		ProcessResult<String> pr = unifyService.createBpmnProcessNotVerifyUser(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 此接口会根据工单id，工作流类型直接在数据库获取工作流，且会自动完成用户任务
	 * 
	 * @throws BpmnException
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(String userId, String bpmnType, String ticketId,String variable) throws BpmnException {
		// Timing starts before the request is built. Because throwException runs before the end
		// time is taken, a mapped failure throws first and the console timing block is not
		// printed.
		long s=System.currentTimeMillis();
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// The service both creates the instance and moves past the first user task, returning the
		// tickets for the tasks that come next.
		ProcessResult<List<BpmnTicket>> pr = unifyService.createBpmnProcessWithNextTask(bpmnExecutionInfo);
		throwException(pr);
		long e=System.currentTimeMillis();
		// Elapsed wall-clock milliseconds, e.g. s=1000 and e=1350 gives r=350, which is printed in
		// the total-time line.
		long r=e-s;
		System.out.println("========================================================================");
		System.out.println("发起流程实例接口,createBpmnProcessWithNextTask(userId： "+userId+", bpmnType： "+bpmnType+", ticketId： "+ticketId+", variable： "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/********************************************************************************************************************************************
	 * 此接口批量根据工单id，工作流类型直接在数据库获取工作流，且会自动完成用户任务
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(String userId,String bpmnType, String ticketIds, String variable)throws BpmnException {
		// Timing covers only the service call and the summary below; the whole batch counts as one
		// measurement.
		long s=System.currentTimeMillis();
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// The whole id list travels in the ticketId field normally used for one ticket; the
		// summary code below treats it as comma-separated.
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		// Unlike the single-ticket create, this result is not passed to throwException, so batch
		// failures reach the caller inside pr rather than as BpmnException.
		ProcessResult<List<BpmnTicket>> pr = informationDeskService.batchCreateBpmnProcessWithNextTask(bpmnExecutionInfo);
		long e=System.currentTimeMillis();
		long r=e-s;
		String ticketIdsInfo = null;
		try {
			// Shortens a long id list for the log. For example, "T1, T2 ,T3" splits into 3 parts,
			// the text before the first comma trims to T1 and the text after the last comma trims
			// to T3, giving "size:3  firstTicketId:T1  lastTicketId:T3". "T1," splits into one
			// part, because String.split drops trailing empty strings, and is printed as is.
			if(ticketIds!=null && !ticketIds.isEmpty() && ticketIds.split(",").length > 1) {
				int length = ticketIds.split(",").length;
				String first = ticketIds.substring(0, ticketIds.indexOf(",")).trim();
				String last = ticketIds.substring(ticketIds.lastIndexOf(",") + 1, ticketIds.length()).trim();
				ticketIdsInfo = "size:"+length+"  firstTicketId:"+first+"  lastTicketId:"+last;
			}else {
				// Null, empty or single-part input is logged unchanged.
				ticketIdsInfo = ticketIds;
			}
		} catch (Exception e2) {
			// Any exception while summarising falls back to the raw string, so building the log
			// line cannot abort a batch that has already run.
			ticketIdsInfo = ticketIds;
		}
		System.out.println("批量创建流程实例接口,batchCreateBpmnProcessWithNextTask(String "+userId+", String "+bpmnType+", String "+ticketIdsInfo+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/********************************************************************************************************************************************
	 * 此批量接口根据工作流类型和工单id直接在数据库获取工作流，且会自动完成用户任务
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String userId, String bpmnType,List<BatchTicketVariable> batchTicketVariables) throws BpmnException {
		// Each BatchTicketVariable pairs a ticket with its own variable, so one call can create
		// instances whose variables differ; the result is returned without throwException.
		return unifyService.batchCreateBpmnTaskWithNextTask(userId, bpmnType, batchTicketVariables);
	}

	/********************************************************************************************************************************************
	 * 此接口会根据工单id，工作流类型直接在数据库获取工作流
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnProcess>> queryBpmnProcess(String userId,String bpmnType, String ticketId, String variable) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// The variable string travels with the query, so the service can use it when deciding
		// which processes to report.
		return unifyService.queryBpmnProcess(bpmnExecutionInfo);
	}
	/********************************************************************************************************************************************
	 * 查询上一个任务的处理人
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryPrevTaskAssignee(String bpmnType,String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Type and ticket identify the instance whose previous task's assignee is returned as a
		// string.
		return unifyService.queryPrevTaskAssignee(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 切换BPMN内流程到任意节点
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> changeBpmnToDesinationTask(String bpmnType, String ticketId, String destinationKey,String variable) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The destination key names the target node. When it cannot be found, the service's
		// BPM_00011 code becomes a BpmnException whose message says the migration failed because
		// the target node was missing.
		bpmnExecutionInfo.setDestinationKey(destinationKey);
		bpmnExecutionInfo.setVariable(variable);
		// Routed to FreeBpmnService rather than UnifyService, because jumps ignore the normal
		// sequence flows.
		ProcessResult<String> pr = freeBpmnService.changeBpmnToDesinationTask(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 查询流程节点移动历史步骤
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryHistoryPath(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Full node movement history for the instance; queryHistoryPaths below calls
		// queryBpmnPaths instead, which the interface describes as task nodes only.
		return bpmnPathService.queryBpmnPath(bpmnExecutionInfo);
	}
	
	/********************************************************************************************************************************************
	 * 查询流程节点移动历史步骤,只返回任务节点的信息
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryHistoryPaths(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		return bpmnPathService.queryBpmnPaths(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 查询工作流历史轨迹(包含出口连线)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnHistoryPath(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Same service method as queryAllBpmnHistoryPath; the two differ only in passing flag "1"
		// here and "2" there.
		return bpmnPathService.queryBpmnAllPath(bpmnExecutionInfo,"1");
	}
	
	/********************************************************************************************************************************************
	 * 查询工作流历史轨迹(包含出口连线,包含当前节点,包含网关经过的连线)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Flag "2" variant of queryBpmnAllPath. The four-argument overload further down sends the
		// same flag to the _Migration method together with a year filter.
		return bpmnPathService.queryBpmnAllPath(bpmnExecutionInfo,"2");
	}
	
	/********************************************************************************************************************************************
	 * 查询当前节点前的历史轨迹
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryHistoryPathBeforeCurrentTask(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Returns only the history before the node the instance is currently on.
		return bpmnPathService.queryBpmnHisNod(bpmnExecutionInfo);
	}
	
	/********************************************************************************************************************************************
	 * 批量流转接口
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(String userId, String bpmnType, String ticketIds,String bpmnBatchTransition,String variable) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// The ticket list shares the single-ticket field. The transition that every listed ticket
		// should take is passed separately as bpmnBatchTransition.
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		// One ProcessResult holds a list of per-ticket outcomes. Only the overall code is
		// inspected by throwException; a ticket-level failure inside the list does not cause an
		// exception here.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = informationDeskService.batchCompleteBpmnTask(bpmnExecutionInfo, bpmnBatchTransition);
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 批量流转接口(后台处理)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId,String bpmnType, String ticketIds, String bpmnBatchTransition,String variable) throws BpmnException {
		// Times the batch and logs the raw ticket list. Unlike the _Reconstruction variant near
		// the end, this method does not shorten the list, so long batches produce long log lines.
		long s=System.currentTimeMillis();
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<List<BpmnBatchCompleteResult>> pr=informationDeskService.batchCompleteBpmnTaskWithNextTask(bpmnExecutionInfo, bpmnBatchTransition);
		// Conversion happens before the end time is taken, so a mapped failure leaves no timing
		// line.
		throwException(pr);
		long e=System.currentTimeMillis();
		long r=e-s;
		System.out.println("批量流转接口,batchCompleteBpmnTaskWithNextTask(String "+userId+", String "+bpmnType+", String "+ticketIds+", String "+bpmnBatchTransition+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/********************************************************************************************************************************************
	 * 工作流批量撤销
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId, String bpmnType, String ticketIds,String variable) throws BpmnException {
		// The empty result created here is replaced by the service's result on the next
		// assignment; it is never returned itself.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();
		long s=System.currentTimeMillis();
		pr = freeBpmnService.batchRevokeBpmnTask(userId, bpmnType, ticketIds, variable);
		// A revoke with nothing to revoke typically comes back as BPM_0009 (no revocable node) or
		// BPM_00015 (no revoke right), and both become exceptions.
		throwException(pr);
		long e=System.currentTimeMillis();
		long r=e-s;
		System.out.println("批量撤销接口,batchRevokeBpmnTask(String "+userId+", String "+bpmnType+", String "+ticketIds+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/********************************************************************************************************************************************
	 * 工作流批量退回
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();
		long s=System.currentTimeMillis();
		// Return failures typically carry BPM_00016 (no return right) or BPM_00017 (no node to
		// return to), which throwException maps.
		pr=freeBpmnService.batchReturnBpmnTask(userId, bpmnType, ticketIds, variable);
		throwException(pr);
		long e=System.currentTimeMillis();
		long r=e-s;
		System.out.println("批量退回接口,batchReturnBpmnTask(String "+userId+", String "+bpmnType+", String "+ticketIds+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/********************************************************************************************************************************************
	 * 此接口可直接查询一个用户在原生工作流引擎中所有可处理的工单
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String userId) {
		// Reads waiting tasks straight from the engine for one user, across all types.
		return informationDeskService.queryNativeWaitingTasksByUser(userId);
	}
	/********************************************************************************************************************************************
	 * 查询待办sql
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId) {
		// Returns the SQL text behind the waiting-task list rather than its rows, so callers can
		// embed or extend it.
		return informationDeskService.queryNativeWaitingTasksByUserSql(userId);
	}

	/********************************************************************************************************************************************
	 * 此接口可直接查询一个用户在原生工作流引擎中所有可处理的工单，且流程类型进行过滤
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(String userId,String bpmnType) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Same waiting-task lookup as above, narrowed by the bpmn type carried in the execution
		// info.
		return informationDeskService.queryNativeWaitingTasksByUserAndCategory(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 此接口可直接查询一个用户在原生工作流引擎中所有可处理的工单，且流程类型进行过滤(在sql后追加条件)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(String userId,String bpmnType,String whereSql) {
		// These three key names are the contract with the service, which reads them from the map;
		// whereSql is passed as given and appended by the service to its own query.
		Map<String,String> paramMap=new HashMap<String,String>();
		paramMap.put("userId", userId);
		paramMap.put("bpmnType", bpmnType);
		paramMap.put("whereSql", whereSql);
		return informationDeskService.queryNativeWaitingTasksByUserCategoryAndWhereSql(paramMap);
	}

	/********************************************************************************************************************************************
	 * 此接口可直接查询一个用户在原生工作流引擎中所有可处理的工单，且流程类型进行过滤(返回sql)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryNativeWaitingTasksByUserCategorySql(String userId,String bpmnType) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// SQL-returning twin of queryNativeWaitingTasksByUserAndCategory, built from the same user
		// and type fields.
		return informationDeskService.querySqlOfNativeWaitingTasksByUserCategory(bpmnExecutionInfo);
	}
	
	/********************************************************************************************************************************************
	 * 返回一个用户所有待处理的工单
	 * @param userId
	 * @param bpmnType
	 * @return
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(String userId,String bpmnType) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Timing covers only the service call. No throwException is applied, and the rows come
		// back as raw column maps.
		long s=System.currentTimeMillis();
		ProcessResult<List<Map<String, Object>>> pr = informationDeskService.queryNativeWaitingTasksByUserCategory(bpmnExecutionInfo);
		long e=System.currentTimeMillis();
		System.out.println("工作流获取待办集合条件耗时："+(e-s)+"毫秒！");
		System.out.println("========================================================================");
		return pr;
	}
	
	/********************************************************************************************************************************************
	 * 查询一个用户在原生工作流引擎中的历史任务工单
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUser(String userId) {
		// The interface name is plural, but the call goes to the singular queryHisTaskByUser on
		// the service.
		return informationDeskService.queryHisTaskByUser(userId);
	}

	/********************************************************************************************************************************************
	 * 查询一个用户在原生工作流引擎中处理过和发起的工单
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId) {
		// Unlike queryHisTasksByUser, this also includes instances the user started, not only
		// tasks they handled.
		return informationDeskService.queryHisTasksAndCreateProcessByUser(userId);
	}
	/********************************************************************************************************************************************
	 * 查询待办历史工单sql
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId) {
		// SQL text for the handled-and-started list, not its rows.
		return informationDeskService.queryHisTasksAndCreateProcessByUserSql(userId);
	}
	
	@Override
	public ProcessResult<String> queryHisTasksByUserSql(String userId) {
		// SQL text for the handled-task list, again routed to the singular service method name.
		return informationDeskService.queryHisTaskByUserSql(userId);
	}

	/********************************************************************************************************************************************
	 * 查询一个用户在原生工作流引擎中的历史任务工单，且流程类型进行过滤
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(String userId, String bpmnType) {
		// Type-filtered history; user and type go as separate arguments, not in an execution info.
		return informationDeskService.queryHisTaskByUserAndCategory(userId, bpmnType);
	}

	/********************************************************************************************************************************************
	 * 查询一个用户在原生工作流引擎中的历史任务工单，且流程类型进行过滤(在sql后追加条件)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(String userId, String bpmnType,String whereSql) {
		// Same three-key map contract as the waiting-task whereSql query, with whereSql appended
		// by the service.
		Map<String,String> paramMap=new HashMap<String,String>();
		paramMap.put("userId", userId);
		paramMap.put("bpmnType", bpmnType);
		paramMap.put("whereSql", whereSql);
		
		return informationDeskService.queryHisTasksByUserAndCategoryAndWhereSql(paramMap);
	}
	
	/********************************************************************************************************************************************
	 * 返回一个用户所有已经处理的工单的sql
	 * @param userId
	 * @param bpmnType
	 * @return
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId,String bpmnType) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Returns the SQL text for handled tasks of one user and type; the overload below adds a
		// year restriction.
		return informationDeskService.queryNativehisTasksByUserCategorySql(bpmnExecutionInfo);
	}
	
	/********************************************************************************************************************************************
	 * 返回一个用户所有已经处理的工单的sql(工作流sql上多加时间限制)
	 * @param userId
	 * @param bpmnType
	 * @param year
	 * @param currentYear
	 * @return
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId,String bpmnType,String year,boolean currentYear) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Year and currentYear travel beside the execution info rather than inside it, and are
		// used by the service to narrow the SQL by time.
		return informationDeskService.queryNativehisTasksByUserCategorySql(bpmnExecutionInfo,year,currentYear);
	}
	
	/********************************************************************************************************************************************
	 * 返回一个用户所有已经处理的工单的sql
	 * @param userId
	 * @param bpmnType
	 * @return
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(String userId,String bpmnType){
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Same inputs as the two-argument SQL query, but routed to the _zhifu service method.
		return informationDeskService.queryNativehisTasksByUserCategorySql_zhifu(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 此接口查询流程定义可用于批量提交的连线
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String bpmnType) {
		// Lists the sequence flows of a type's definition that can be used for batch submission,
		// with no user filter.
		return informationDeskService.queryBathCompleteSequence(bpmnType);
	}
	
	/********************************************************************************************************************************************
	 * 查询流程定义用户可执行的连线
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String userId,String bpmnType) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Overload that adds the user, so only flows that user may take are listed.
		return informationDeskService.queryBathCompleteSequence(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 批量转提交查询前置动作
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String bpmnType,String bpmnBatchTransition) {
		// Looks up the pre-action configured for one batch transition of a type; no ticket is
		// needed.
		return informationDeskService.queryBatchBpmnPreAction(bpmnType, bpmnBatchTransition);
	}

	/********************************************************************************************************************************************
	 * 根据定义查询自定义节点信息
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(String userId, String bpmnType) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Custom node buttons for a type, as seen by the given user.
		return informationDeskService.queryCustomButtonTask(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 查询流程实例的任务节点
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(String bpmnType,String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Task nodes of the instance found by type and ticket, e.g. as choices for a jump.
		return freeBpmnService.queryBpmnTaskNodes(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 批量转提交接口(后台处理,高级)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId, String bpmnType,List<BatchTicketVariable> batchTicketVariables,String bpmnBatchTransition) throws BpmnException {
		// List-based batch complete: each BatchTicketVariable carries its own variable, and all
		// tickets take the same transition; mapped failure codes are thrown.
		ProcessResult<List<BpmnBatchCompleteResult>> pr=informationDeskService.batchCompleteBpmnTaskWithNextTask(userId, bpmnType, batchTicketVariables, bpmnBatchTransition);
		
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 查询流程流程状态
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryBpmnState(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Looks the instance up by type and ticket id; the one-argument overload below starts from
		// a process instance id instead.
		return unifyService.queryBpmnState(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 查询流程流程状态
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnTicket>> queryBpmnState(String processInstanceId) {
		// Skips the ticket lookup by taking the engine's process instance id directly.
		return unifyService.queryBpmnState(processInstanceId);
	}
	
	/********************************************************************************************************************************************
	 * 查询BPMN内流程全局变量
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<Map<String, Object>> queryProcessVariables(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Global variables of the instance found by type and ticket id.
		return unifyService.queryProcessVariables(bpmnExecutionInfo);
	}

	/********************************************************************************************************************************************
	 * 查询流程变量
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<Map<String, Object>> queryProcessVariables(String processInstanceId) {
		// Instance-id overload, routed to getProcessVariables rather than queryProcessVariables.
		return unifyService.getProcessVariables(processInstanceId);
	}
	
	/********************************************************************************************************************************************
	 * 终止工作流实例
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> stopBpmnProcess(String bpmnType, String ticketId, String variable)throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// Stopping an unknown instance yields BPM_00012, which is thrown as an exception saying
		// there is no matching instance.
		ProcessResult<String> pr = freeBpmnService.stopBpmnProcess(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}
	
	/********************************************************************************************************************************************
	 * 删除工作流实例
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> deleteBpmnProcess(String bpmnType, String ticketId)throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Deleting an unknown instance yields BPM_00013, mapped the same way.
		ProcessResult<String> pr = freeBpmnService.deleteBpmnProcess(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 批量删除指定bpmn类型的工作流实例
	 *********************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(String bpmnType,String ticketIds) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
		// Batch delete: per-ticket outcomes come back in the list, and only the overall code is
		// checked by throwException.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = freeBpmnService.batchDeleteBpmnProcess(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}
	
	/********************************************************************************************************************************************
	 * 删除工作流实例，非工作流管理器不要调此接口
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> deleteAllBpmnProcess(String bpmnType, String ticketId)throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Routed to deleteAllBpmnProcess, whose Javadoc restricts it to workflow manager callers;
		// mapped failures are thrown like the single delete.
		ProcessResult<String> pr = freeBpmnService.deleteAllBpmnProcess(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}

	/********************************************************************************************************************************************
	 * 根据条件删除工作流定义(非工作流管理器不要调此接口)
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> deleteTemplateDefByCategory(String bpmnType)throws BpmnException{
		// Declares BpmnException, but the result is returned without throwException, so failures
		// arrive inside the ProcessResult.
		return bpmnTemplateDefService.deleteTemplateDefByCategory(bpmnType);
	}

	/********************************************************************************************************************************************
	 * 查询用户关于一个工作流实例的权限
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String userId,String bpmnType,String ticketId) {
		// Privilege of one user on the instance given by type and ticket; the four-argument
		// overload further down also takes a task id.
		return unifyService.queryPriByUserIdAndBpmnTypeAndTicketId(userId, bpmnType, ticketId);
	}

	/********************************************************************************************************************************************
	 * 一键办结工作流实例
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> oneStepCompleteBpmnProcess(String userId, String bpmnType, String ticketId, String variable) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// One-step completion; its result is returned without throwException, so callers read
		// failures from the ProcessResult.
		return freeBpmnService.oneStepComplete(bpmnExecutionInfo);
	}
	
	/********************************************************************************************************************************************
	 * 修改任务待办人员
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> modifyTaskWaitingTransactor(String taskId,String groupIds,String userIds,boolean isDelete){
		// isDelete is passed straight through with the comma lists of groups and users; how it
		// changes the existing candidates is decided by FreeBpmnService.
		return freeBpmnService.modifyTaskWaitingTransactorByTaskId(taskId, groupIds, userIds,isDelete);
	}
	
	/********************************************************************************************************************************************
	 * 异常抛出
	 * 
	 * @param pr
	 * @throws BpmnException
	 *******************************************************************************************************************************************/
	private void throwException(ProcessResult<?> pr) throws BpmnException {
		// Only failed results are inspected; a successful result passes through whatever its code
		// holds.
		if (!pr.isSuccess()) {
			// Each known code is rethrown with the same code and a fixed message, e.g. a failed
			// BPM_0002 becomes BpmnException("BPM_0002", ...) stating that an instance already
			// exists for this ticket. Twelve codes are mapped; any other failure code leaves the
			// method without throwing.
			if(pr.getCode().equals("BPM_0009")) {
				throw new BpmnException("BPM_0009", "流程实例无可撤销节点");
			}
			if(pr.getCode().equals("BPM_0002")) {
				throw new BpmnException("BPM_0002", "该流程类型工单号已经创建流程实例");
			}
			if(pr.getCode().equals("BPM_0001")) {
				throw new BpmnException("BPM_0001", "当前用户无权限开启工作流 ");
			}
			if(pr.getCode().equals("BPM_0000")) {
				throw new BpmnException("BPM_0000", "该流程类型无对应的流程定义");
			}
			if(pr.getCode().equals("BPM_0003")) {
				throw new BpmnException("BPM_0003", "该流程类型无启用流程版本");
			}
			if(pr.getCode().equals("BPM_00011")) {
				throw new BpmnException("BPM_00011", "迁移失败：无法找到目标节点");
			}
			if(pr.getCode().equals("BPM_00012")) {
				throw new BpmnException("BPM_00012", "终止流程实例失败：无对应流程实例");
			}
			if(pr.getCode().equals("BPM_00013")) {
				throw new BpmnException("BPM_00013", "删除流程实例失败：无对应流程实例");
			}
			if(pr.getCode().equals("BPM_00014")) {
				throw new BpmnException("BPM_00014", "流程实例无处理权限");
			}
			if(pr.getCode().equals("BPM_00015")) {
				throw new BpmnException("BPM_00015", "流程实例无撤销权限");
			}
			if(pr.getCode().equals("BPM_00016")) {
				throw new BpmnException("BPM_00016", "流程实例无退回权限");
			}
			if(pr.getCode().equals("BPM_00017")) {
				throw new BpmnException("BPM_00017", "流程实例无可退回节点");
			}
		}
	}

	@Override
	public ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(String bpmnType, String ticketId) {
		// Returns, per node of the instance, the list of candidate user ids.
		return bpmnTemplateDefService.queryNodecandidateUsers(bpmnType, ticketId);
	}

	@Override
	public ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> bpmnTicketExtendList) {
		
		// Bulk import of history task records in one service call.
		return informationDeskService.importHistoryTaskBatch(bpmnTicketExtendList);
	}

	@Override
	public ProcessResult<Map<String, List<String>>> queryNodecandidateUsersByType(String bpmnType) {
		// Candidate users per node, taken from the type's definition alone, so no ticket is
		// needed.
		return bpmnTemplateDefService.queryNodecandidateUsersByType(bpmnType);
	}

	@Override
	public ProcessResult<List<BpmnTempCategory>> queryBpmnCategory() {
		// Lists every template category, with no filter.
		return bpmnTempCategoryService.queryTempCategory();
	}

	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String bpmnType,String userId,String ticketId) {
		// Sequence flows leaving the start event, checked for this user and ticket.
		return unifyService.queryStartEventSequence(bpmnType, userId, ticketId);
	}
	
	@Override
	public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String bpmnType,int queryType){
		// queryType is passed through unchanged and selects the node set inside the template
		// service.
		return bpmnTemplateDefService.queryAllNodeInfoByType(bpmnType, queryType);
	}
	
	@Override
	public ProcessResult<List<BpmnTask>> queryAllNodeInfoByTypeOfLayerSequence(String bpmnType){
		// Recursive variant, returning nodes in layer order of the sequence.
		return bpmnTemplateDefService.queryAllNodeInfoByType_recursive(bpmnType);
	}
	
	@Override
	public ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(String userId){
		// Categories the user is allowed to start.
		return bpmnTempCategoryService.queryCanFireBpmnProcessByUserId(userId);
	}

	@Override
	public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(String userId) {
		// Open reading tasks of a user.
		return bpmnReadingService.queryWaitingReadingTasksByUser(userId);
	}

	@Override
	public ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(String userId) {
		// Completed reading tasks of a user.
		return bpmnReadingService.queryHisReadingTasksByUser(userId);
	}

	@Override
	public ProcessResult<String> createWaitingReading(String ticketId, String taskId, String title, String userIds,String bpmnType,String readingType,String lunchUser) throws BpmnException {
		// lunchUser names the user who starts the reading task; userIds lists the readers.
		return freeBpmnService.createWaitingReading(ticketId, taskId, title, userIds, bpmnType, readingType,lunchUser);
	}

	@Override
	public ProcessResult<String> createDelegateDetail(String ticketId, String taskId, String userIds,
			String bpmnType,String toUserId) throws BpmnException {
		// Creates a delegation from userIds to toUserId for the given task.
		return freeBpmnService.createDelegateDetail(ticketId, taskId, userIds, bpmnType,toUserId);
	}

	@Override
	public ProcessResult<String> completeWaitingReading(String taskId, String comment,String userId) {
		ProcessResult<String> pr = new ProcessResult<>();
		// The service returns how many reading tasks it completed. The result always reports
		// success and carries that count in its text, e.g. 2 becomes the fixed prefix followed by
		// 2, even when the count is 0.
		int i = bpmnReadingService.completeWaitingReading(taskId, comment, userId);
		pr.setResult("完成任务数："+i);
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<String> completeWaitingReading(String id, String comment) {
		
		ProcessResult<String> pr = new ProcessResult<>();
		// Any exception from the reading service is caught. The result then carries e.toString()
		// and isSuccess false, and no exception reaches the caller.
		try {
			bpmnReadingService.completeWaitingReading(id, comment);
			pr.setSuccess(true);
		} catch (Exception e) {
			pr.setResult(e.toString());
			pr.setSuccess(false);
		}
		return pr;
	}

	@Override
	public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKeys, String taskId, String ticketId,
			String userId) {
		return processInstanceService.queryBpmnCustomButtonUsers(buttonKeys, taskId, ticketId, userId);
	}

	@Override
	public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String bpmnType, String userId) {
		return processInstanceService.queryBpmnCustomButtonUsers(buttonKey, bpmnType, userId);
	}

	@Override
	public ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId) {
		// Wraps the SQL text from the reading service in a result that always reports success,
		// whatever text comes back.
		String resultSql = bpmnReadingService.queryWaitingReadingTasksByUserSql(userId);
		ProcessResult<String> result = new ProcessResult<>();
		result.setSuccess(true);
		result.setResult(resultSql);
		return result;
	}
	@Override
	public ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId1,String userId2,String userId3) {
		// Three-user variant of the same SQL, wrapped the same way.
		String resultSql = bpmnReadingService.queryWaitingReadingTasksByUserSql(userId1,userId2,userId3);
		ProcessResult<String> result = new ProcessResult<>();
		result.setSuccess(true);
		result.setResult(resultSql);
		return result;
	}

	@Override
	public ProcessResult<String> queryHisReadingTasksByUserSql(String userId) {
		// SQL for a user's completed reading tasks, always reported as a success.
		String resultSql = bpmnReadingService.queryHisReadingTasksByUserSql(userId);
		ProcessResult<String> result = new ProcessResult<>();
		result.setSuccess(true);
		result.setResult(resultSql);
		return result;
	}
	@Override
	public ProcessResult<String> queryHisReadingTasksByUserSql(String userId1,String userId2,String userId3) {
		// Three-user variant for completed reading tasks.
		String resultSql = bpmnReadingService.queryHisReadingTasksByUserSql(userId1,userId2,userId3);
		ProcessResult<String> result = new ProcessResult<>();
		result.setSuccess(true);
		result.setResult(resultSql);
		return result;
	}
	
	/********************************************************************************************************************************************
	 * 切换BPMN内流程到任意节点
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(String bpmnType,String ticketId,String destinationKey,String variable,String currntUser,String destinationUsers,String taskId ,boolean isDelete) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Unlike changeBpmnToDesinationTask, the current user is set in the execution info, and
		// the destination users, task id and isDelete go to the service as extra arguments.
		bpmnExecutionInfo.setUserId(currntUser);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setDestinationKey(destinationKey);
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<String> pr = freeBpmnService.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo,destinationUsers,taskId,isDelete);
		// A missing target node still comes back as BPM_00011 and is thrown.
		throwException(pr);
		return pr;
	}

	@Override
	public ProcessResult<String> finishSubProcessProcessInstance(String bpmnType, String ticketId,String userId,String taskId,String variable)	throws BpmnException {
		// Ends the sub-process for the given task; mapped failures are thrown.
		ProcessResult<String> pr = freeBpmnService.finishSubProcessProcessInstance(bpmnType, ticketId, userId, taskId,variable);
		throwException(pr);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(String taskKey, String bpmnType) {
		// Custom buttons configured on one node key of a type's definition.
		return bpmnTemplateDefService.queryCustomButtonTaskByKey(taskKey, bpmnType);
	}

	@Override
	public ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String taskId, String taskKey) {
		// Looks up a history task by its id and node key, returning a string result.
		return processInstanceService.queryHistoryTaskByTaskIdAndTaskKey(taskId, taskKey);
	}
	
	/********************************************************************************************************************************************
	 * 根据按钮和节点信息，查询回退的节点
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<Map<String,String>>> queryBpmnBackButtonNodes(String buttonKey, String taskId) {
		// Returns the nodes a back button may return to, each as a string map.
		return processInstanceService.queryBpmnBackButtonNodes(buttonKey, taskId);
	}
	
	/********************************************************************************************************************************************
	 * 通过工单号和工作流类型查询当前运行节点
	 * 
	 * @param bpmnType         流程类型
	 * @param ticketId         工单id
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Currently running node or nodes of the instance, given as paths.
		return processInstanceService.queryBpmnCurrntPath(bpmnExecutionInfo);
	}
	
	/********************************************************************************************************************************************
	 * 自由域流程
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> runFreeDomBpmnProcess(String ticketId,String bpmnType,String variable,String userId,String destinationUserIds,String taskId,boolean isFinished) throws BpmnException {
		// isFinished is passed straight through and decides inside UnifyService whether the
		// free-form step completes the process.
		return unifyService.runFreeDomBpmnProcess(ticketId, bpmnType, variable, userId, destinationUserIds, taskId, isFinished);
	}
	
    /**
     * 创建两个节点之间的流向
     */
    protected SequenceFlow createSequenceFlow(String from, String to) {
        // Flow ids join source and target with an underscore, e.g. from "t1" to "t2" gives
        // "t1_t2", so two flows between the same pair of nodes would share an id.
        SequenceFlow flow = new SequenceFlow();
        flow.setId(from + "_" + to);
        flow.setSourceRef(from);
        flow.setTargetRef(to);
        return flow;
    }

    protected StartEvent createStartEvent() {
        // Each call builds a new StartEvent, always with id "start".
        StartEvent startEvent = new StartEvent();
        startEvent.setId("start");
        return startEvent;
    }

    protected EndEvent createEndEvent() {
        // Each call builds a new EndEvent, always with id "end".
        EndEvent endEvent = new EndEvent();
        endEvent.setId("end");
        return endEvent;
    }

	@Override
	public ProcessResult<List<BpmnCode>> queryAllocationAll(){
		// personnelAllocation is the code type that selects the allocation entries.
		return bpmnCodeService.selectCodeByCodeType("personnelAllocation");
	}
	
	@Override
	public ProcessResult<List<String>> queryUIdsByAllocation(List<String> ids, String allocationId) {
		// The result always reports success, whatever list getSeniorProcessor returns.
		List<String> list = candidateUsersService.getSeniorProcessor(ids, allocationId);
		ProcessResult<List<String>> result = new ProcessResult<>();
		result.setSuccess(true);
		result.setResult(list);
		return result;
	}
	
	@Override
	public ProcessResult<List<BpmnCodePersonnelAllocation>> queryAllocationByType(String allocationType){
		// Allocation entries of one type id.
		return bpmnCodeService.selectCodePersonnelAllocationByTypeId(allocationType);
	}
	
	/************************************************************************************************************************************************
	 * 
	 * 根据当前任务节点id查询上一任务节点批注
	 *
	 ************************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(String currentTaskId){
		// Comment on the task before the given one.
		return unifyService.queryPrevTaskCommentByCurrentTaskId(currentTaskId);
	}
	
	/************************************************************************************************************************************************
	 * 
	 * 根据当前执行id和流程实例id查询上一任务节点批注
	 *
	 ************************************************************************************************************************************************/
	@Override
	public ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(String currentExecId,String piId){
		// Same lookup as above, keyed by execution id and process instance id instead of task id.
		return unifyService.queryPrevTaskCommentByCurrentExecIdAndPiId(currentExecId, piId);
	}

	/************************************************************************************************************************************************
	 * 查询用户关于一个工作流实例的权限
	 * 
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String taskId,String userId,String bpmnType,String ticketId) {
		// Task-level privilege check; unlike the three-argument queryPrivilege, this goes to
		// UnifyService.queryPrivilege with the task id first.
		return unifyService.queryPrivilege(taskId, userId, bpmnType, ticketId);
	}
	
	/******************************************************************************************************************************************
	 * 删除流程实例及其相关的所有信息
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> deleteProcessInstanceByPiId(String piId){
		// The true flag is what separates deletion from finishProcessInstanceByPiId, which calls
		// the same service method with false.
		return bpmnProcInstService.deleteProcInstAllInfoByPiId(piId, true);
	}
	
	/**********************************************************************************************************************************************
	 * 结束一个流程实例
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> finishProcessInstanceByPiId(String piId){
		// Same call as deleteProcessInstanceByPiId, but with flag false.
		return bpmnProcInstService.deleteProcInstAllInfoByPiId(piId, false);
	}
	
	/**********************************************************************************************************************************************
	 * 挂起流程实例
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> suspendProcessInstanceByPiId(String piId){
		// Suspends by engine process instance id.
		return bpmnProcInstService.suspendProcInstById(piId);
	}
	
	/**********************************************************************************************************************************************
	 * 激活流程实例
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> activateProcessInstanceByPiId(String piId){
		// Reactivates by engine process instance id.
		return bpmnProcInstService.activateProcInstById(piId);
	}
	
	/************************************************************************************************************************************************
	 * 流程实例监管界面
	 *
	 ************************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(String bpmnType,String processTitle,String processPdName,String processStartUser,String currentTaskUser,String processState){
		Map<String, Object> conditionParam = new HashMap<>();
		bpmnType = bpmnType == null ? "" : bpmnType;
		conditionParam.put("pdCategory", bpmnType);		// bpmnType值若为null，则查询所有的流程实例
		// Null, empty and whitespace-only filters are left out of the map, so the query sees an
		// absent key rather than a blank value; e.g. processTitle "  " adds nothing.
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
		return bpmnProcInstService.queryProcInstAllInfoByCondition(conditionParam);
	}

	/**********************************************************************************************************************************************
	 * 保存委托规则
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> createDelegateRule(String delegateUserId, String toUserIds, String bpmnTypes, Date startTime, Date endTime) {
		// Every new rule starts enabled with state 1, the same value changeDelegateStateById
		// treats as enabled.
		BpmnDelegate bpmnDelegate = new BpmnDelegate();
		bpmnDelegate.setUserId(delegateUserId);
		// toUserIds and bpmnTypes are stored as the given strings, which may list several values.
		bpmnDelegate.setToUserId(toUserIds);
		bpmnDelegate.setBpmnType(bpmnTypes);
		bpmnDelegate.setStartTime(startTime);
		bpmnDelegate.setEndTime(endTime);
		bpmnDelegate.setState(1);
		
		return bpmnDelegateService.insertBpmnDelegate(bpmnDelegate);
	}

	/**********************************************************************************************************************************************
	 * 查看委托规则
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnDelegate>> queryDelegateRules(){
		// Every stored rule, enabled or not.
		return bpmnDelegateService.selectAllBpmnDelegate();
	}
	
	@Override
	public ProcessResult<List<BpmnDelegate>> queryDelegateRules(BpmnDelegate bpmnDelegate){
		// The bean serves as a filter; which fields are matched is up to the delegate service.
		return bpmnDelegateService.queryBpmnDelegate(bpmnDelegate);
	}

	/**********************************************************************************************************************************************
	 * 删除委托规则
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> deleteDelegateRuleById(String id){
		// Deletes one rule by primary key.
		return bpmnDelegateService.deleteBpmnDelegateById(id);
	}

	/**********************************************************************************************************************************************
	 * 改变委托规则状态
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> changeDelegateStateById(String id, String state){
		// The stored rule is loaded first, so the requested state can be compared with the current
		// one and a request that changes nothing can be refused without writing.
		ProcessResult<BpmnDelegate> bpmnDelegatePr = bpmnDelegateService.selectBpmnDelegateById(id);
		BpmnDelegate bpmnDelegate = bpmnDelegatePr.getResult();
		ProcessResult<String> pr = new ProcessResult<>();
		// 启用时为1，其他值均按停用处理
		if(state.equals("1")){		// 启用
			// String.valueOf turns the stored state into text so it can be compared with the
			// string literals.
			if("1".equals(String.valueOf(bpmnDelegate.getState()))){		// 已经处于启用状态
				pr.setSuccess(false);
				pr.setMessage("已经处于启用状态");
			}else{
				bpmnDelegate.setState(1);
				bpmnDelegateService.updateBpmnDelegateVersionStateByBpmnDelegate(bpmnDelegate);
				pr.setSuccess(true);
				pr.setMessage("启用成功");
			}
		}else{						// 停用
			if("0".equals(String.valueOf(bpmnDelegate.getState()))){		// 已经处于停用状态
				pr.setSuccess(false);
				pr.setMessage("已经处于停用状态");
			}else{
				bpmnDelegate.setState(0);
				bpmnDelegateService.updateBpmnDelegateVersionStateByBpmnDelegate(bpmnDelegate);
				pr.setSuccess(true);
				pr.setMessage("停用成功");
			}
		}
		return pr;
	}

	/**********************************************************************************************************************************************
	 * 保存或更新委托规则
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> saveOrUpdateDelegate(BpmnDelegate bpmnDelegate) {
		ProcessResult<String> pr = null;
		BpmnDelegate result = null;
		String delegateId = bpmnDelegate.getId();
		// The id must be non-empty and non-null before the lookup is tried; a rule with no id
		// always goes to insert.
		if(!"".equals(delegateId) && delegateId != null){
			ProcessResult<BpmnDelegate> selectBpmnDelegateById = bpmnDelegateService.selectBpmnDelegateById(delegateId);
			result = selectBpmnDelegateById.getResult();
		}
		// An existing stored rule means update; a missing id, or an id with no stored rule, means
		// insert with the caller's bean as given.
		if(result != null){
			pr = bpmnDelegateService.updateBpmnDelegateByBpmnDelegate(bpmnDelegate);
		}else{
			pr = bpmnDelegateService.insertBpmnDelegate(bpmnDelegate);
		}
		return pr;
	}
	
	/**********************************************************************************************************************************************
	 * 通过主键查询委托规则
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<BpmnDelegate> queryDelegateRuleById(String id) {
		// Single rule by primary key.
		return bpmnDelegateService.selectBpmnDelegateById(id);
	}
	
	/**********************************************************************************************************************************************
	 * 通过任务id查询流程变量
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<Map<String, Object>>> queryProcessVariablesByTaskId(String taskId) {
		// Variables as seen from one task, returned as a list of maps.
		return unifyService.queryProcessVariablesByTaskId(taskId);
	}
	
	/**********************************************************************************************************************************************
	 * 通过任务id查询前一个任务节点的流程变量
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<Map<String, Object>>> queryPrevTaskProcessVariablesByTaskId(String taskId) {
		// Variables of the task before the given one.
		return unifyService.queryPrevTaskProcessVariablesByTaskId(taskId);
	}
	
	/**********************************************************************************************************************************************
	 * 领取任务
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> receiveTask(String taskId, String userId) {
		// Claims the task for the user.
		return unifyService.receiveTask(taskId, userId);
	}

	/**********************************************************************************************************************************************
	 * 校验流程任务权限
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<String> verifyTaskPrivilege(String taskId, String userId) {
		// Checks whether the user may act on the task.
		return unifyService.verifyTaskPrivilege(taskId, userId);
	}
	
	/**********************************************************************************************************************************************
	 * 校验传入的用户、部门、角色是否存在于人员表述或流程节点处理人中
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<Map<String, Object>>> verifyDeptRoleUserExistPersonnelAllocation(List<String> listOfDeptRoleUser) {
		ProcessResult<List<Map<String, Object>>> pr = new ProcessResult<>();
		List<Map<String, Object>> listMap = new ArrayList<>();
		// The list starts empty, so a failed task-extension lookup simply skips the in-process
		// check.
		List<BpmnTaskExtend> taskExtendList = new ArrayList<>();
		// 查询人员表述
		List<BpmnCodePersonnelAllocation> personnelAllocationList = bpmnCodeService.selectCodePersonnelAllocation().getResult();
		
		// One fetch of all task extensions serves every id checked below, rather than one query
		// per id.
		ProcessResult<List<BpmnTaskExtend>> allTaskExtendInfo = informationDeskService.selectAllTaskExtendInfo();
		if(allTaskExtendInfo.isSuccess()){
			taskExtendList = allTaskExtendInfo.getResult();
		}
		
		// 校验
		for(String deptRoleUser : listOfDeptRoleUser){
			// 1、人员表述   
			for (BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation : personnelAllocationList) {
				if(bpmnCodePersonnelAllocation.getNextStepExpression() != null){
					// Matching is plain substring containment: an id "d1" also matches an
					// expression containing "d12".
					if(bpmnCodePersonnelAllocation.getNextStepExpression().contains(deptRoleUser)){	// 存在
						Map<String, Object> map = new HashMap<>();
						String deptRoleUserOfName = "";
						map.put("type", "mainPart");	// 主要部分
						map.put("personnelAllocationKey", bpmnCodePersonnelAllocation.getTypeId());
						map.put("personnelAllocationName", bpmnCodePersonnelAllocation.getName());
						map.put("deptRoleUserOfId", deptRoleUser);	// 部门角色用户id
						// 获取名称
						UserQuery userQuery = processEngine.getIdentityService().createUserQuery().userId(deptRoleUser);
						if(userQuery.count() != 1){		// 不为1不是用户id
							GroupQuery groupQuery = processEngine.getIdentityService().createGroupQuery().groupId(deptRoleUser);
							if(groupQuery.count() == 1){		// 为1是部门、角色id
								deptRoleUserOfName = groupQuery.singleResult().getName();
							}
						}else{		// 用户id
							deptRoleUserOfName = userQuery.singleResult().getFirstName();
						}
						map.put("deptRoleUserOfName", deptRoleUserOfName);
						listMap.add(map);
					}
				}
				// Checked independently of the next-step expression, so an id found in both
				// produces one "mainPart" entry and one "range" entry.
				if(bpmnCodePersonnelAllocation.getPrevStepExpression() != null){
					if(bpmnCodePersonnelAllocation.getPrevStepExpression().contains(deptRoleUser)){	// 存在
						Map<String, Object> map = new HashMap<>();
						String deptRoleUserOfName = "";
						map.put("type", "range");	// 上一步骤流向表述的部分
						map.put("personnelAllocationKey", bpmnCodePersonnelAllocation.getTypeId());
						map.put("personnelAllocationName", bpmnCodePersonnelAllocation.getName());
						map.put("deptRoleUserOfId", deptRoleUser);	// 部门角色用户id
						// 获取名称
						UserQuery userQuery = processEngine.getIdentityService().createUserQuery().userId(deptRoleUser);
						if(userQuery.count() != 1){		// 不为1不是用户id
							GroupQuery groupQuery = processEngine.getIdentityService().createGroupQuery().groupId(deptRoleUser);
							if(groupQuery.count() == 1){		// 为1是部门、角色id
								deptRoleUserOfName = groupQuery.singleResult().getName();
							}
						}else{		// 用户id
							deptRoleUserOfName = userQuery.singleResult().getFirstName();
						}
						map.put("deptRoleUserOfName", deptRoleUserOfName);
						listMap.add(map);
					}
				}
			}
			// 2、校验人员表述在流程实例中是否存在
			if(taskExtendList!=null && taskExtendList.size()>0){
				for (BpmnTaskExtend taskExtend : taskExtendList) {
					// Every task extension whose processor text contains the id adds an
					// "inProcess" entry carrying the definition id and node key. The same
					// substring rule applies here as for the expressions.
					if(taskExtend.getProcessor().contains(deptRoleUser)){		// 流程实例中有当前的部门、角色、用户
						Map<String, Object> map = new HashMap<>();
						String deptRoleUserOfName = "";
						map.put("type", "inProcess");
						map.put("pdId", taskExtend.getProcessDefinitionId());
						map.put("nodeId", taskExtend.getTaskKey());
						// 其他信息
						map.put("deptRoleUserOfId", deptRoleUser);
						// 获取名称
						UserQuery userQuery = processEngine.getIdentityService().createUserQuery().userId(deptRoleUser);
						if(userQuery.count() != 1){		// 不为1不是用户id
							GroupQuery groupQuery = processEngine.getIdentityService().createGroupQuery().groupId(deptRoleUser);
							if(groupQuery.count() == 1){		// 为1是部门、角色id
								deptRoleUserOfName = groupQuery.singleResult().getName();
							}
						}else{		// 用户id
							deptRoleUserOfName = userQuery.singleResult().getFirstName();
						}
						map.put("deptRoleUserOfName", deptRoleUserOfName);
						listMap.add(map);
					}
				}
			}
		}
		
		// Any match at all means success with the list; no match means failure with no result set,
		// which callers use as "not referenced anywhere".
		if(listMap.size() > 0){		// 有数据
			pr.setSuccess(true);
			pr.setResult(listMap);
		}else{		// 无数据
			pr.setSuccess(false);
		}
		return pr;
	}
	
	/**********************************************************************************************************************************************
	 * 根据当前任务节点id查询上一任务节点信息
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(String currentTaskId) {
		// Previous node information for the current task, as one path.
		return unifyService.queryPrevTaskInfoByCurrentTaskId(currentTaskId);
	}
	
	/******************************************************************************************************************************************
	 * 根据条件，查询已结束的工作流实例的最后一个任务节点信息
	 *******************************************************************************************************************************************/
	@Override
	public ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(String bpmnType, String ticketId){
		// Last task node of instances that have already ended, chosen by type and ticket.
		return unifyService.queryComleteProcInstOfLastTaskInfo(bpmnType, ticketId);
	}

	@Override
	public ProcessResult<String> queryBpmnDescriptionByCategory(String bpmnType) {
		// Description text of the type's definition.
		return unifyService.queryBpmnDescriptionByCategory(bpmnType);
	}
	
	@Override
	public ProcessResult<String> createWaitingInnerCountersign(String taskId,String pId,String userIds,String lunchUserId){
		// lunchUserId starts the inner countersign; userIds receive it under the given task and
		// pId.
		return freeBpmnService.createWaitingInnerCountersign(taskId, pId, userIds, lunchUserId);
	}

	@Override
	public ProcessResult<String> completeWaitingInnerCountersign(String id, String comment) {
		// Completes one countersign record by its id, with a comment.
		return freeBpmnService.completeWaitingInnerCountersign(id, comment);
	}

	@Override
	public ProcessResult<List<BpmnCountersign>> queryInnerCountersignInfo(String taskId, String pId) {
		ProcessResult<List<BpmnCountersign>> pr = new ProcessResult<>();
		// Key names taskId and pId are the contract with the countersign query.
		Map<String, Object> countersignParam = new HashMap<>();
		countersignParam.put("taskId", taskId);
		countersignParam.put("pId", pId);
		List<BpmnCountersign> list = freeBpmnService.selectHiInnerCountersignByTaskIdAndPid(countersignParam);
		// Always reports success; an empty list is still a success.
		pr.setSuccess(true);
		pr.setResult(list);
		return pr;
	}

	@Override
	public ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(String taskId, String userId) {
		// Keys taskId and userId are read by the service to classify the waiting task.
		Map<String, Object> param = new HashMap<>();
		param.put("taskId", taskId);
		param.put("userId", userId);
		return freeBpmnService.queryWaittingTaskTypeByTaskIdAndUserId(param);
	}
	
	/**
	 * 查询内部会签任务id
	 * @param taskId
	 * @param userId
	 * @return
	 */
	@Override
	public ProcessResult<String> queryInnerCountersignTaskKeyId(String taskId, String userId){
		ProcessResult<String> pr = new ProcessResult<>();
		String innerCountersignTaskKeyId = "";
		Map<String, Object> countersignParam = new HashMap<>();
		countersignParam.put("taskId", taskId);
		// The user is matched as the assignee of open countersign records on this task.
		countersignParam.put("assignee", userId);
		List<BpmnCountersign> list = freeBpmnService.selectWaitingInnerCountersignByUid(countersignParam);
		// For example, with no open record the task id itself is returned; with open records the
		// first record's id is returned, so callers act on the countersign instead of the main
		// task.
		if(list.size() == 0){	// 当前内部会签完成
			innerCountersignTaskKeyId = taskId;
		}
		if(list.size() > 0){
			innerCountersignTaskKeyId = list.get(0).getId();	// 当前内部会签未完成
		}
		pr.setSuccess(true);
		pr.setResult(innerCountersignTaskKeyId);
		return pr;
	}
	
	/**
	 * 办结进程
	 * @param taskId
	 * @param userId
	 * @return
	 */
	@Override
	public ProcessResult<String> handleEnd(String taskId,String userId){
		TaskService taskService = processEngine.getTaskService();
		// singleResult gives null for an unknown task id, which becomes a failure result instead
		// of an exception.
		Task singleResult = taskService.createTaskQuery().taskId(taskId).singleResult();
		if(singleResult == null){
			ProcessResult<String> notFound = new ProcessResult<>();
			notFound.setSuccess(false);
			notFound.setMessage("任务不存在");
			return notFound;
		}
		// The instance id is read before completion, because once the engine completes the task it
		// is no longer found in the runtime task query.
		String piId = singleResult.getProcessInstanceId();
		
		// The caller becomes the assignee before completing, so the history records this user as
		// the one who finished the task.
		taskService.setAssignee(taskId, userId);
		taskService.complete(taskId);
		
		// Flag false is the same finish-style call used by finishProcessInstanceByPiId.
		return bpmnProcInstService.deleteProcInstAllInfoByPiId(piId, false);
	}
	
	@Override
	public ProcessResult<String> handleEnd(String userId,String bpmnType,String tickedId) {
		RepositoryService repositoryService = processEngine.getRepositoryService();
		// 1、查询流程定义
		List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		// 2、查询流程实例
		ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
		processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(tickedId);
		String processInstaceId ="";
		ProcessInstance processInstance = null;
		for (ProcessDefinition processDefinition : processDefinitions) {
			// Each definition of the type is tried until one has an instance with this business
			// key; the first hit ends the search.
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance != null){
				// 3、获取流程实例id
				processInstaceId = processInstance.getId();		// 流程实例id
				break;
			}
		}
		// 4、办结
		TaskService taskService = processEngine.getTaskService();
		// If no instance was found, the query runs with an empty id.
		List<Task> result = taskService.createTaskQuery().processInstanceId(processInstaceId).list();
		ProcessResult<String> pr = new ProcessResult<>();
		// No open task means nothing is deleted, and the fresh, empty ProcessResult is returned.
		if(result != null && result.size() > 0){
			for (Task singleResult : result) {
				String taskId = singleResult.getId();
				try {
					// Each task is handled and then has its inner countersigns completed with an
					// empty comment. A BpmnException is printed and the loop moves on, so one
					// failing task does not stop the others.
					freeBpmnService.handleEnd(taskId, userId);
					freeBpmnService.completeWaitingInnerCountersignByTaskId(taskId, "");
				} catch (BpmnException e) {
					e.printStackTrace();
				}
			}
			// 5、删除流程实例
			pr = bpmnProcInstService.deleteProcInstAllInfoByPiId(processInstaceId, false);
		}
		return pr;
	}
	
	/***
	 * 批量流转，目标节点后的信息。返回目标节点后分发用户
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(String userId,String bpmnType, String ticketIds,String bpmnBatchTransition,String variable) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		// Preview of a batch completion: same inputs as batchCompleteBpmnTask, returning the users
		// the targets would dispatch to. No throwException is applied.
		return informationDeskService.queryBatchCompleteAfterTargetNodeInfo(bpmnExecutionInfo,bpmnBatchTransition);
	}

	/***
	 * 获取委托明细
	 */
	@Override
	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(String taskId,
			String userId) throws BpmnException {
		// The bean serves as a filter holding only task and user.
		BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
		bpmnDelegateDetail.setTaskId(taskId);
		bpmnDelegateDetail.setUserId(userId);
		return freeBpmnService.selectDelegateDetailByTaskIdAndUserId(bpmnDelegateDetail);
	}

	/***
	 * 判断某个任务是否已经被某个用户接受
	 */
	@Override
	public boolean isReceiveByTaskIdAndUserid(String taskId) throws BpmnException {
		boolean flag = false;
		TaskService taskService = processEngine.getTaskService();
		TaskQuery taskQuery = taskService.createTaskQuery().taskId(taskId);
		// count() must be exactly 1 before singleResult is read; an unknown task returns false.
		if(taskQuery.count()==1){
			Task singleResult = taskQuery.singleResult();
			// null and empty assignee both count as not received.
			if(singleResult.getAssignee()!=null && !"".equalsIgnoreCase(singleResult.getAssignee())){
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public ProcessResult<String> extractBpmnProcessToDestinationNode(String bpmnType, String ticketId,
			String destinationKey, String variable, String userId, boolean isDelete) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setDestinationKey(destinationKey);
		bpmnExecutionInfo.setVariable(variable);
		// isDelete is passed with the execution info, and mapped failures such as BPM_00011 are
		// thrown.
		ProcessResult<String> pr = freeBpmnService.extractBpmnProcessToDestinationNode(bpmnExecutionInfo, isDelete);
		throwException(pr);
		return pr;
	}

	/**
	 * 根据用户id和流程类型，返回能处理的节点信息
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId, String bpmnType, String ticketId) {
		// Nodes of the type the user may handle, taking the ticket into account.
		return bpmnTemplateDefService.queryNodeInfoByUserId(userId, bpmnType, ticketId);
	}
	
	/**
	 * 批量撤销，目标节点后的信息。返回目标节点后分发用户
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(String userId, String bpmnType, String ticketIds,String variable) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();
		long s=System.currentTimeMillis();
		// Preview counterpart of batchRevokeBpmnTask, timed and checked the same way, with mapped
		// failures thrown before the timing print.
		pr = freeBpmnService.queryBatchRevokeAfterTargetNodeInfo(userId, bpmnType, ticketIds, variable);
		throwException(pr);
		long e=System.currentTimeMillis();
		long r=e-s;
		System.out.println("查询批量撤销后目标节点信息的接口,batchReturnBpmnTask(String "+userId+", String "+bpmnType+", String "+ticketIds+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/**
	 * 批量退回，目标节点后的信息。返回目标节点后分发用户
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(String userId,
			String bpmnType, String ticketIds, String variable) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();
		long s=System.currentTimeMillis();
		// Preview counterpart of batchReturnBpmnTask, timed and checked the same way.
		pr=freeBpmnService.queryBatchReturnAfterTargetNodeInfo(userId, bpmnType, ticketIds, variable);
		throwException(pr);
		long e=System.currentTimeMillis();
		long r=e-s;
		System.out.println("查询批量退回后目标节点信息的接口,batchReturnBpmnTask(String "+userId+", String "+bpmnType+", String "+ticketIds+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	@Override
	public ProcessResult<String> addNumberOfSubProcessMultiInstance(String bpmnType, String ticketId, String actId,
			List<String> candidateUserIds, List<String> candidateGroupIds) {
		// Adds instances to a multi-instance sub-process at actId, with the given candidate users
		// and groups; the result is returned as is.
		return informationDeskService.addNumberOfSubProcessMultiInstance(bpmnType, ticketId, actId, candidateUserIds, candidateGroupIds);
	}

	@Override
	public ProcessResult<String> queryDelegateToUserIds(String userIds, String ticketId, String bpmnType, String taskId)throws BpmnException {
		// Resolves the delegation targets for the given users on this ticket and task.
		return freeBpmnService.queryDelegateToUserIds(userIds, ticketId, bpmnType, taskId);
	}

	@Override
	public ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(String tickedId,String bpmnType) {
		ProcessResult<List<BpmnIdGroup>> pr = new ProcessResult<>();
		// The empty result is replaced by the service result; the lookup goes by ticket and type,
		// not by task id.
		pr = bpmnProcInstService.queryCandidateUserByTicketIdAndBpmnType(tickedId, bpmnType);
		return pr;
	}

	@Override
	public ProcessResult<Boolean> queryBpmnEndState(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// True or false answer on whether the instance has ended.
		return unifyService.queryBpmnEndState(bpmnExecutionInfo);
	}

	@Override
	public ProcessResult<List<String>> querySubProcessEndEventList(String processDefinitionId) {
		// End events inside sub-processes of one definition.
		return unifyService.querySubProcessEndEventList(processDefinitionId);
	}

	@Override
	public ProcessResult<String> finishProcessProcessInstance(String bpmnType, String ticketId, String userId,String taskId) {
		// Finishes the whole instance for the given task; no throwException is applied.
		return freeBpmnService.finishProcessProcessInstance(bpmnType, ticketId, userId, taskId);
	}

	@Override
	public ProcessResult<String> pretendFinishProcess(String bpmnType, String ticketId, String userId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setUserId(userId);
		// Pretend-finish: the instance is marked as finished through UnifyService, and
		// cancelPretendFinishProcess below is the reverse call.
		return unifyService.pretendFinishProcess(bpmnExecutionInfo);
	}
	
	@Override
	public ProcessResult<String> pretendFinishProcess_Reconstruction(String bpmnType, String ticketId, String userId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setUserId(userId);
		// Same inputs as pretendFinishProcess, routed to the _Reconstruction service method.
		return unifyService.pretendFinishProcess_Reconstruction(bpmnExecutionInfo);
	}

	@Override
	public ProcessResult<String> cancelPretendFinishProcess(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Undoes a pretend finish; no user is needed.
		return unifyService.cancelPretendFinishProcess(bpmnExecutionInfo);
	}

	@Override
	public ProcessResult<String> isPretendFinishProcessLastHistoryTask(String taskId) {
		ProcessResult<String> pr = new ProcessResult<>();
		// Delegates to the service method named processInstanceService, keyed by task id.
		pr = processInstanceService.processInstanceService(taskId);
		return pr;
	}

	@Override
	public ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId) {
		ProcessResult<BpmnTaskExtend> pr = new ProcessResult<>();
		// Reports task extension data for the freedom-node and all-user-task check.
		pr = processInstanceService.isFreedomNodeAndEnableAllUserTask(taskId);
		return pr;
	}

    /**
     * 将流程切换到开始节点
     * @param bpmnType 流程类型
     * @param ticketId 工单id
     */
	@Override
	public ProcessResult<String> changeBpmnToStartTask(String bpmnType, String ticketId) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Returns without throwException even though BpmnException is declared.
		return freeBpmnService.changeBpmnToStartTask(bpmnExecutionInfo);
	}

	@Override
	public ProcessResult<String> isPretendFinishProcessLastHistoryTask(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Same check as the task-id overload, but starting from type and ticket and going to
		// UnifyService.
		return unifyService.isPretendFinishProcessLastHistoryTask(bpmnExecutionInfo);
	}

	/**
	 * 根据用户id和bpmnType查询可处理的任务节点
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(String userId, String bpmnType) {
		// Nodes the user may handle across the whole type, with no ticket.
		return bpmnTemplateDefService.queryNodeInfoByUserIdAndBpmnType(userId, bpmnType);
	}
	
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(String userId,String bpmnType, String ticketIds, String bpmnBatchTransition,String variable) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		// Pretend variant of batch completion; mapped failure codes are still thrown.
		ProcessResult<List<BpmnBatchCompleteResult>> pr=informationDeskService.batchCompleteBpmnTaskWithNextTask_Pretend(bpmnExecutionInfo, bpmnBatchTransition);
		throwException(pr);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String userId, String bpmnType,String ticketIds,String variable) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();
		// Pretend variant of batch revoke, checked the same way.
		pr = freeBpmnService.batchRevokeBpmnTask_Pretend(userId, bpmnType, ticketIds, variable);
		throwException(pr);
		return pr;
	}

	@Override
	public ProcessResult<String> deleteBpmnProcessVariables(String bpmnType, String ticketId, List<String> variable) {
		ProcessResult<String> pr = new ProcessResult<>();
		// Removes the named variables from the instance found by type and ticket.
		pr = unifyService.deleteBpmnProcessVariables(bpmnType, ticketId, variable);
		return pr;
	}

	@Override
	public ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String userId,String bpmnType) {
		// Instances started by the user within the type.
		return unifyService.queryProcInstByStartUserIdAndBpmnType(userId, bpmnType);
	}

	@Override
	public ProcessResult<String> queryHiTasksByUserAndBpmnTypeSql_zhifu(String userId, String bpmnType){
		ProcessResult<String> pr = new ProcessResult<>();
		// Routed to the _tempTable method of UnifyService, not to InformationDeskService like the
		// other _zhifu call.
		pr = unifyService.queryHiTasksByUserAndBpmnType_tempTable(userId, bpmnType);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(String userId,String bpmnType, String ticketIds, String bpmnBatchTransition,String variable) throws BpmnException {
		// Times the _Reconstruction batch. Unlike batchCompleteBpmnTaskWithNextTask it logs the
		// shortened id summary, e.g. "size:3  firstTicketId:T1  lastTicketId:T3".
		long s=System.currentTimeMillis();
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<List<BpmnBatchCompleteResult>> pr=informationDeskService.batchCompleteBpmnTaskWithNextTask_Reconstruction(bpmnExecutionInfo, bpmnBatchTransition);
		// Checked before timing ends, so a mapped failure throws and nothing is printed.
		throwException(pr);
		long e=System.currentTimeMillis();
		long r=e-s;
		String ticketIdsInfo = null;
		try {
			// Same summary rule as in batchCreateBpmnProcessWithNextTask: more than one
			// comma-separated part gives the size with the first and last ids, and anything else
			// is logged raw.
			if(ticketIds!=null && !ticketIds.isEmpty() && ticketIds.split(",").length > 1) {
				int length = ticketIds.split(",").length;
				String first = ticketIds.substring(0, ticketIds.indexOf(",")).trim();
				String last = ticketIds.substring(ticketIds.lastIndexOf(",") + 1, ticketIds.length()).trim();
				ticketIdsInfo = "size:"+length+"  firstTicketId:"+first+"  lastTicketId:"+last;
			}else {
				ticketIdsInfo = ticketIds;
			}
		} catch (Exception e2) {
			// A summary failure falls back to the raw list and never affects the returned result.
			ticketIdsInfo = ticketIds;
		}
		System.out.println("批量流转接口,batchCompleteBpmnTaskWithNextTask_Reconstruction(String "+userId+", String "+bpmnType+", String "+ticketIdsInfo+", String "+bpmnBatchTransition+", String "+variable+")");
		System.out.println("总耗时： "+r+" 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	@Override
	public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(String groupId,String bpmnType) {
		// Keys groupId and bpmnType are read by the service to build group-based history SQL.
		Map<String,String> map=new HashMap<String,String>();
		map.put("groupId", groupId);
		map.put("bpmnType", bpmnType);
		return informationDeskService.queryNativeHiTasksByGroupCategorySql(map);
	}

	@Override
	public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(String groupId,String bpmnType) {
		// Same key contract, routed to the "ever handled" SQL variant.
		Map<String,String> map=new HashMap<String,String>();
		map.put("groupId", groupId);
		map.put("bpmnType", bpmnType);
		return informationDeskService.queryNativeEverHiTasksByGroupCategorySql(map);
	}

	@Override
	public ProcessResult<List<BpmnTask>> querySourceAndDestinationNodeInfoBySequenceIdAndBpmnType(String sequenceId, String bpmnType) {
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<>();
		// Source and target nodes of one sequence flow in the type's definition.
		pr = informationDeskService.querySourceNodeAndDestinationNodeInfoBySequenceIdAndBpmnType(sequenceId, bpmnType);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId,String bpmnType) {
		ProcessResult<List<BpmnProcess>> pr = new ProcessResult<>();
		// Processes that reach the given node in the type.
		pr = unifyService.queryBpmnProcessByNodeId(nodeId, bpmnType);
		return pr;
	}

	@Override
	public ProcessResult<String> createBpmnProcessToDestinationNode(String userId, String bpmnType,
			String ticketId, String destinationTaskKey, String variable) throws BpmnException {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The destination key makes the new instance start at that node; mapped failures such as
		// BPM_0002 are thrown.
		bpmnExecutionInfo.setDestinationKey(destinationTaskKey);
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<String> pr = unifyService.createBpmnProcessToDestinationNode(bpmnExecutionInfo);
		throwException(pr);
		return pr;
	}

	/**
	 * 获得流程定义实例信息
	 */
	@Override
	public ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(String bpmnType) throws BpmnException {
		ProcessResult<BpmnTicketExtend> pr = new ProcessResult<>();
		// Definition information for the type, returned without throwException.
		pr = unifyService.queryBpmnProcessDefinitionInfo(bpmnType);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap) {
		// Each map in the list describes one instance; flag "1" matches the one
		// queryBpmnHistoryPath uses.
		return bpmnPathService.queryAllProcessHistoryPath(listMap,"1");
	}

	@Override
	public ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String bpmnType, String ticketId, String year,boolean currentYear) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Flag "2" as in the two-argument queryAllBpmnHistoryPath, plus year and currentYear, sent
		// to the _Migration method.
		return bpmnPathService.queryBpmnAllPath_Migration(bpmnExecutionInfo,"2",year,currentYear);
	}

	@Override
	public ProcessResult<String> changeVariablesInfo(String bpmnType,String ticketId,Map<String,Object> variables) {
		ProcessResult<String> pr = new ProcessResult<>();
		// Writes the given variables onto the instance found by type and ticket; the result is
		// returned as is.
		pr = unifyService.changeVariablesInfo(bpmnType, ticketId, variables);
		return pr;
	}
}
