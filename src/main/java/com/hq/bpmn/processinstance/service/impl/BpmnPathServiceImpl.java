/*
 * Builds the flow path of a ticket, a list of BpmnPath rows, from Activiti history, runtime and
 * identity data. The query methods find process definitions by category and process instances by
 * the ticket's business key. They walk history in start-time order and turn each relevant activity
 * or task into a row through the private converters, adding action type, readable assignee names
 * and the sequence flow taken to the next activity. queryBpmnAllPath_Migration reads year-suffixed
 * history tables. queryAllProcessHistoryPath also projects the remaining route of unfinished
 * processes by evaluating sequence-flow conditions against business data with JUEL.
 */
package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.service.BpmnPathService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.dao.BpmnScanLogDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricActivityInstanceQuery;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.identity.NativeUserQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 工作流流转路径服务实现类
 */
@Service
public class BpmnPathServiceImpl implements BpmnPathService {
	
	Logger logger = Logger.getLogger(BpmnPathServiceImpl.class);

	/**
	 * Entry point for every Activiti service used here (repository, history, runtime, task,
	 * identity); each method fetches the services it needs from it on every call.
	 */
	@Autowired
	private ProcessEngine processEngine;
	
	/**
	 * Reads one business-table field value; used only by verifySequenceCondition for conditions
	 * that name a table and field separated by H___Q.
	 */
	@Autowired
	protected BpmnTableService bpmnTableService;
	
	/**
	 * Passed to ActivitiHelper to narrow the process definition query when a ticket in
	 * queryAllProcessHistoryPath has no process instance yet.
	 */
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
	
	/**
	 * Runs the custom comment query against the year-suffixed comment table for migrated history.
	 */
	@Autowired
	private BpmnScanLogDao bpmnScanLogDao;

	/**
	 * @param processEngine the processEngine to set
	 */
	public void setProcessEngine(ProcessEngine processEngine) {
		// Lets callers replace the autowired engine; every method reads this field at call time,
		// so a new value affects later calls only.
		this.processEngine = processEngine;
	}

	/**
	 * @param bpmnTableService the bpmnTableService to set
	 */
	public void setBpmnTableService(BpmnTableService bpmnTableService) {
		this.bpmnTableService = bpmnTableService;
	}

	/**
	 * @param bpmnTemplateDefDao the bpmnTemplateDefDao to set
	 */
	public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
		this.bpmnTemplateDefDao = bpmnTemplateDefDao;
	}

	/**
	 * @param bpmnScanLogDao the bpmnScanLogDao to set
	 */
	public void setBpmnScanLogDao(BpmnScanLogDao bpmnScanLogDao) {
		this.bpmnScanLogDao = bpmnScanLogDao;
	}
	
	/**转换历史任务实例对象到工作流路径对象
	 * @param hisTaskInst
	 * @return 工作流路径对象
	 */
	private BpmnPath transforHistoricTaskInstanceToBpmnPath(HistoricTaskInstance hisTaskInst) {
		// Maps one historic task to a row; used only by queryBpmnHisNod. A SimpleDateFormat is
		// made on each call because that class is not thread-safe and a Spring @Service is a
		// shared singleton by default.
		TaskService taskService = processEngine.getTaskService();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BpmnPath bpmnPath = new BpmnPath();
		bpmnPath.setProcInstId(hisTaskInst.getProcessInstanceId());
		bpmnPath.setTaskKey(hisTaskInst.getTaskDefinitionKey());
		bpmnPath.setTaskId(hisTaskInst.getId());
		bpmnPath.setTaskName(hisTaskInst.getName());
		bpmnPath.setAssignee(hisTaskInst.getAssignee());
		// 开始时间
		bpmnPath.setStartTime(sdf.format(hisTaskInst.getStartTime()));
		// 结束时间
		String timeString = hisTaskInst.getEndTime() == null ? "" : sdf.format(hisTaskInst.getEndTime());
		// An open task gets an empty end time rather than null, and a null duration becomes -1, so
		// an empty string or -1 marks a task not yet finished.
		bpmnPath.setEndTime(timeString);
		// 处理时间
		bpmnPath.setDurationInMillis(hisTaskInst.getDurationInMillis() == null ? -1 : hisTaskInst.getDurationInMillis());
		// 处理意见
		List<Comment> commentList = taskService.getTaskComments(hisTaskInst.getId());
		// A task gets a comment only when it has exactly one; with zero or several comments the
		// field stays unset.
		if(commentList.size() == 1){
			bpmnPath.setComment(commentList.get(0).getFullMessage());
		}
		return bpmnPath;
	}
	
	/**
	 * Returns rows for userTask and callActivity activities of every historic instance whose
	 * business key is the ticket id, across all definitions in the ticket's bpmn category.
	 * Instances are ordered by start time, activities by start then end time. The result is always
	 * marked successful; an unknown ticket just yields an empty list.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnPath(BpmnExecutionInfo bpmnExecutionInfo) {
		// Prints the current Spring transaction name to stdout for tracing; it is null when no
		// transaction synchronization is active.
		System.out.println("*************hqbpmn*************" + TransactionSynchronizationManager.getCurrentTransactionName());
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		// The cast to RepositoryServiceImpl gives access to getDeployedProcessDefinition, the
		// parsed definition graph used to find the flow between two activities.
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();
		List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		// The user and group queries are created once and reused; each lookup below re-sets userId
		// or groupId on the same query object before calling singleResult.
		UserQuery userQuery  = processEngine.getIdentityService().createUserQuery();
		GroupQuery groupQuery  = processEngine.getIdentityService().createGroupQuery();
		
		HistoryService historyService = processEngine.getHistoryService();
		// 普通查询方案
		HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		// Both history queries are reused: the business-key filter above is set once, and the
		// loops only re-set the definition id or the instance id before each list call.
		HistoricActivityInstanceQuery historicActivityInstanceQuery = historyService.createHistoricActivityInstanceQuery();
		// 循环业务表单查询工作流结束节点信息
		for (ProcessDefinition processDefinition : processDefinitions) {
			// Instances of the ticket under this one definition; definitions without an instance
			// for the ticket are skipped before their graph is loaded.
			List<HistoricProcessInstance> hisProcInstList = null;
			// 普通查询
			hisProcInstList = historicProcessInstanceQuery
			.processDefinitionId(processDefinition.getId())
			.orderByProcessInstanceStartTime()
			.asc()
			.list();
			// 查询当前业务功能下的所有流程实例数
			if(hisProcInstList.size() == 0){
				// 当前工单查询所有流程实例数为0
				continue;
			}
			// 获取指定业务功能下的流程定义信息（单个流程定义信息）
			ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl.getDeployedProcessDefinition(processDefinition.getId());
			for (HistoricProcessInstance hisProcInst : hisProcInstList) {
				// 获取指定流程定义信息下的流程实例信息的有序节点集信息
				List<HistoricActivityInstance> hisActivityInsts = historicActivityInstanceQuery.processInstanceId(hisProcInst.getId())
						.orderByHistoricActivityInstanceStartTime().asc().orderByHistoricActivityInstanceEndTime().asc().list();
				// All historic tasks of the instance are loaded once and later scanned for each
				// user-task activity to read that task's delete reason.
				List<HistoricTaskInstance> hisTaskInstances = historyService.createHistoricTaskInstanceQuery().processInstanceId(hisProcInst.getId()).list();
				
				// 开始循环所有流程实例集构建转换工作流流转路径对象
				for (int i = 0; i < hisActivityInsts.size(); i++) {
					HistoricActivityInstance hisActivityInst = hisActivityInsts.get(i);
					String taskIdPretend = "";
					// True only when i is the second-to-last index; with 5 activities, only at i =
					// 3. That activity's task is checked for the pretend-finish marker in its
					// description.
					if (i + 1 == hisActivityInsts.size() - 1) { 
						if (hisActivityInst.getTaskId() != null) {
							// The task id comes from the activity itself, so the lookup is
							// expected to find that task's row.
							HistoricTaskInstance hisTask = historyService.createHistoricTaskInstanceQuery().taskId(hisActivityInst.getTaskId()).singleResult();
							if (hisTask.getDescription() != null && hisTask.getDescription().equals("bpmnPretendFinishProcessDescription")) {
								taskIdPretend = hisTask.getId();
							}
						}
					}
					// Only userTask and callActivity activities become rows; gateways, events and
					// other types are skipped, yet they still act as the next activity when the
					// transition of the previous row is looked up.
					if (hisActivityInst.getActivityType().equals("userTask")) {
						// 当前活动节点类型为用户任务
						BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPath(hisActivityInst);
						// Matching is by task id; the delete reason becomes the action type only
						// for the five known values, and any other reason leaves actionType unset.
						// Each continue just moves on to the next historic task.
						for (HistoricTaskInstance historicTaskInstance : hisTaskInstances) {
							// 根据任务删除原因设置操作类型
							if (historicTaskInstance.getId().equals(hisActivityInst.getTaskId())) {
								if ("jump".equals(historicTaskInstance.getDeleteReason())) {
									// 跳转
									bpmnPath.setActionType("jump");
									continue;
								}
								if ("revoked".equals(historicTaskInstance.getDeleteReason())) {
									// 撤回
									bpmnPath.setActionType("revoked");
									continue;
								}
								if ("completed".equals(historicTaskInstance.getDeleteReason())) {
									// 办理(流转结束任务)
									bpmnPath.setActionType("completed");
									continue;
								}
								if ("deleted".equals(historicTaskInstance.getDeleteReason())) {
									// 删除
									bpmnPath.setActionType("deleted");
									continue;
								}
								if ("returned".equals(historicTaskInstance.getDeleteReason())) {
									// 退回
									bpmnPath.setActionType("returned");
									continue;
								}
							}
						}
						// Holds only when taskIdPretend was filled above, that is on the
						// second-to-last activity whose task carries the marker; the marker is
						// then copied onto this row.
						if ("" != taskIdPretend && !"".equals(taskIdPretend)) {
							if (hisActivityInst.getTaskId().equals(taskIdPretend)) {
								// 增加虚拟节点变化信息的流转的任务信息标识
								bpmnPath.setDescription("bpmnPretendFinishProcessDescription");
							}
						}
						
						// 根据指定的工单查询出指定业务功能的流程实例的指定节点的流转人的姓名
						if (null == bpmnPath.getAssignee()) {
							// 未分配人则不做处理（该节点还未通知当前流程任务人）
						} else {
							// 已分配人则进行转换
							String currentAssigneeNames = "";
							// Assignee strings come from the converter as "users:groups" (the user
							// part may be empty, as in ":g1"), "u1,u2" for several candidate
							// users, or one plain id. Example: users with first names N1 and N2
							// and a group named G1 give "候选人：N1,N2;候选组：G1".
							if (bpmnPath.getAssignee().contains(":")) {
								// 候选人、组
								String[] ugs = bpmnPath.getAssignee().split(":");
								// 候选人id数组
								String[] us = ugs[0].split(",");
								// An assignee such as ":g1" leaves ugs[0] empty, which splits into
								// one empty id; the check below skips it, and unknown users are
								// skipped too.
								if(us != null){
									for (String userId : us) {
										if(!"".equals(userId)){
											User user = userQuery.userId(userId).singleResult();
											if(user == null){
												continue;
											}
											if("".equals(currentAssigneeNames)){
												currentAssigneeNames = "候选人：" + user.getFirstName();
											}else{
												currentAssigneeNames = currentAssigneeNames + "," +user.getFirstName();
											}
										}
									}
								}
								// 候选组id数组
								String[] gs = ugs[1].split(",");
								// ugs[1] exists because the converter appends ":" only after at
								// least one group id was found. The first group found opens a
								// ";候选组：" section, later groups are appended with commas.
								if(gs != null){
									for (int j=0;j<gs.length;j++) {
										Group group = groupQuery.groupId(gs[j]).singleResult();
										if(group == null){
											continue;
										}
										if(!currentAssigneeNames.contains("候选组：")){
											if(!"".equals(currentAssigneeNames)){
												currentAssigneeNames = currentAssigneeNames + ";候选组：" + group.getName();
											}else{
												currentAssigneeNames = "候选组：" + group.getName();
											}
										}else{
											currentAssigneeNames = currentAssigneeNames + ","+group.getName();
										}
									}
								}
							} else if (bpmnPath.getAssignee().contains(",")) {
								// 候选人
								// 候选人id数组
								String[] us = bpmnPath.getAssignee().split(",");
								if(us != null){
									for (String userId : us) {
										User user = userQuery.userId(userId).singleResult();
										if(user==null){
											continue;
										}else{
											if("".equals(currentAssigneeNames)){
												currentAssigneeNames = "候选人：" + user.getFirstName();
											}else{
												currentAssigneeNames = currentAssigneeNames +"," +user.getFirstName();
											}
										}
									}
								}
							} else {
								// 流转人（候选人）
								String userName = "";
								// A single id on an open activity (empty end time) is labelled as
								// a candidate; on a finished one it shows the plain first name. An
								// unknown user leaves assigneeName unset.
								User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
								if(user != null){
									if("".equals(bpmnPath.getEndTime())){
										userName = "候选人：" + user.getFirstName();
									}else{
										userName = user.getFirstName();
									}
									bpmnPath.setAssigneeName(userName); 
								}
							}
							// A non-empty name list from the ":" or "," branches overrides; the
							// single-id branch sets the name itself and leaves this string empty.
							if(!"".equals(currentAssigneeNames)){
								bpmnPath.setAssigneeName(currentAssigneeNames);
							}
						}
						
						// The last activity has no successor, so no transition is looked up for
						// it. The sequence name goes through String.valueOf, so a flow without a
						// name property yields the text "null".
						if (i != hisActivityInsts.size() - 1) {
							// 当前活动节点之间的连线
							PvmTransition pvmTransition = querySequenceBetweenActivities(hisActivityInst,hisActivityInsts.get(i + 1), readOnlyProcessDefinition);
							if (pvmTransition != null) {
								// 获取流转线名称：通过，拒绝
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								// 连线的标识
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}
						}
						// Finished rows without an assignee whose key starts with usertask or
						// startevent_userTask are left out; open rows without an assignee and rows
						// with other keys are kept.
						if (null == bpmnPath.getAssignee() && !"".equals(bpmnPath.getEndTime()) && (bpmnPath.getTaskKey().startsWith("usertask") || bpmnPath.getTaskKey().startsWith("startevent_userTask"))) {
							// 执行时间不为空，流转人为空，任务key以("usertask")开头的不包含在工作流流转路径集合中
						} else {
							bpmnPaths.add(bpmnPath);	
						}
					} else if (hisActivityInst.getActivityType().equals("callActivity")) {
						// 当前活动节点类型为调用子流程(特殊处理)
						BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPath(hisActivityInst);
						// callActivity rows get neither an action type nor resolved names; they
						// only receive the outgoing transition and are always added.
						if (i != hisActivityInsts.size() - 1) {
							// 当前活动节点之间的连线
							PvmTransition pvmTransition = querySequenceBetweenActivities(hisActivityInst, hisActivityInsts.get(i + 1), readOnlyProcessDefinition);
							if (pvmTransition != null) {
								// 获取流转线名称：通过，拒绝
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								// 连线的标识
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}
						}
						// 正式处理提交流程提交信息
						bpmnPaths.add(bpmnPath);
					}
					// 其他类型的活动节点（分之网关）直接不做处理，继续循环下个活动节点的处理
				}
			}
		}
		pr.setResult(bpmnPaths);// 结果集信息对象
		pr.setSuccess(true);// 结果成功标识
		return pr;
	}
	
	/**
	 * Same walk as queryBpmnPath, except that subProcess activities also become rows and the
	 * converter used also fills parentTaskKey for activity ids containing "_subprocess".
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnPaths(BpmnExecutionInfo bpmnExecutionInfo) {
		System.out.println("*************hqbpmn*************" + TransactionSynchronizationManager.getCurrentTransactionName());
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();
		List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		UserQuery userQuery  = processEngine.getIdentityService().createUserQuery();
		GroupQuery groupQuery  = processEngine.getIdentityService().createGroupQuery();
		
		HistoryService historyService = processEngine.getHistoryService();
		// 普通查询方案
		HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		HistoricActivityInstanceQuery historicActivityInstanceQuery = historyService.createHistoricActivityInstanceQuery();
		// 循环业务表单查询工作流结束节点信息
		for (ProcessDefinition processDefinition : processDefinitions) {
			List<HistoricProcessInstance> hisProcInstList = null;
			// 普通查询
			hisProcInstList = historicProcessInstanceQuery
			.processDefinitionId(processDefinition.getId())
			.orderByProcessInstanceStartTime()
			.asc()
			.list();

			// 查询当前业务功能下的所有流程实例数
			if(hisProcInstList.size() == 0){
				// 当前工单查询所有流程实例数为0
				continue;
			}
			// 获取指定业务功能下的流程定义信息（单个流程定义信息）
			ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl.getDeployedProcessDefinition(processDefinition.getId());
			for (HistoricProcessInstance hisProcInst : hisProcInstList) {
				// 获取指定流程定义信息下的流程实例信息的有序节点集信息
				List<HistoricActivityInstance> hisActivityInsts = historicActivityInstanceQuery.processInstanceId(hisProcInst.getId())
						.orderByHistoricActivityInstanceStartTime().asc().orderByHistoricActivityInstanceEndTime().asc().list();
				List<HistoricTaskInstance> hisTaskInstances = historyService.createHistoricTaskInstanceQuery().processInstanceId(hisProcInst.getId()).list();
				
				// 开始循环所有流程实例集构建转换工作流流转路径对象
				for (int i = 0; i < hisActivityInsts.size(); i++) {
					HistoricActivityInstance hisActivityInst = hisActivityInsts.get(i);
					String taskIdPretend = "";
					if (i + 1 == hisActivityInsts.size() - 1) { 
						if (hisActivityInst.getTaskId() != null) {
							HistoricTaskInstance hisTask = historyService.createHistoricTaskInstanceQuery().taskId(hisActivityInst.getTaskId()).singleResult();
							if (hisTask.getDescription() != null && hisTask.getDescription().equals("bpmnPretendFinishProcessDescription")) {
								taskIdPretend = hisTask.getId();
							}
						}
					}
					
					// && binds tighter than ||, so this reads userTask || (subProcess && type not
					// starting with "endevent"); the text "subProcess" never starts with
					// "endevent", so the second part is just a subProcess test.
					if (hisActivityInst.getActivityType().equals("userTask") || hisActivityInst.getActivityType().equals("subProcess") && !hisActivityInst.getActivityType().startsWith("endevent"))  {
						// 当前活动节点类型为用户任务或子流程
						BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPaths(hisActivityInst);
						for (HistoricTaskInstance historicTaskInstance : hisTaskInstances) {
							// 根据任务删除原因设置操作类型
							if (historicTaskInstance.getId().equals(hisActivityInst.getTaskId())) {
								if ("jump".equals(historicTaskInstance.getDeleteReason())) {
									// 跳转
									bpmnPath.setActionType("jump");
									continue;
								}
								if ("revoked".equals(historicTaskInstance.getDeleteReason())) {
									// 撤回
									bpmnPath.setActionType("revoked");
									continue;
								}
								if ("completed".equals(historicTaskInstance.getDeleteReason())) {
									// 办理(流转结束任务)
									bpmnPath.setActionType("completed");
									continue;
								}
								if ("deleted".equals(historicTaskInstance.getDeleteReason())) {
									// 删除
									bpmnPath.setActionType("deleted");
									continue;
								}
								if ("returned".equals(historicTaskInstance.getDeleteReason())) {
									// 退回
									bpmnPath.setActionType("returned");
									continue;
								}
							}
						}
						if ("" != taskIdPretend && !"".equals(taskIdPretend)) {
							if (hisActivityInst.getTaskId().equals(taskIdPretend)) {
								// 增加虚拟节点变化信息的流转的任务信息标识
								bpmnPath.setDescription("bpmnPretendFinishProcessDescription");
							}
						}
						
						// 根据指定的工单查询出指定业务功能的流程实例的指定节点的流转人的姓名
						if (null == bpmnPath.getAssignee()) {
							// 未分配人则不做处理（该节点还未通知当前流程任务人）
						} else {											
							// 已分配人则进行转换
							String currentAssigneeNames = "";
							// Same parsing of "users:groups", comma lists and single ids as in
							// queryBpmnPath.
							if (bpmnPath.getAssignee().contains(":")) {
								// 候选人、组
								String[] ugs = bpmnPath.getAssignee().split(":");
								// 候选人id数组
								String[] us = ugs[0].split(",");
								if(us != null){
									for (String userId : us) {
										if(!"".equals(userId)){
											User user = userQuery.userId(userId).singleResult();
											if(user == null){
												continue;
											}
											if("".equals(currentAssigneeNames)){
												currentAssigneeNames = "候选人：" + user.getFirstName();
											}else{
												currentAssigneeNames = currentAssigneeNames + "," +user.getFirstName();
											}
										}
									}
								}
								// 候选组id数组
								String[] gs = ugs[1].split(",");
								if(gs != null){
									for (int j=0;j<gs.length;j++) {
										Group group = groupQuery.groupId(gs[j]).singleResult();
										if(group == null){
											continue;
										}
										if(!currentAssigneeNames.contains("候选组：")){
											if(!"".equals(currentAssigneeNames)){
												currentAssigneeNames = currentAssigneeNames + ";候选组：" + group.getName();
											}else{
												currentAssigneeNames = "候选组：" + group.getName();
											}
										}else{
											currentAssigneeNames = currentAssigneeNames + ","+group.getName();
										}
									}
								}
							} else if (bpmnPath.getAssignee().contains(",")) {
								// 候选人
								// 候选人id数组
								String[] us = bpmnPath.getAssignee().split(",");
								if(us != null){
									for (String userId : us) {
										User user = userQuery.userId(userId).singleResult();
										if(user==null){
											continue;
										}else{
											if("".equals(currentAssigneeNames)){
												currentAssigneeNames = "候选人：" + user.getFirstName();
											}else{
												currentAssigneeNames = currentAssigneeNames +"," +user.getFirstName();
											}
										}
									}
								}
							} else {
								
								// 流转人（候选人）
								String userName = "";
								User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
								if(user != null){
									if("".equals(bpmnPath.getEndTime())){
										userName = "候选人：" + user.getFirstName();
									}else{
										userName = user.getFirstName();
									}
									bpmnPath.setAssigneeName(userName);
								}
							}
							if(!"".equals(currentAssigneeNames)){
								bpmnPath.setAssigneeName(currentAssigneeNames);
							}
						}
						
						if (i != hisActivityInsts.size() - 1) {
							// 当前活动节点之间的连线
							PvmTransition pvmTransition = querySequenceBetweenActivities(hisActivityInst,hisActivityInsts.get(i + 1), readOnlyProcessDefinition);
							if (pvmTransition != null) {
								// 获取流转线名称：通过，拒绝
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								// 连线的标识
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}
						}
						
						if (null == bpmnPath.getAssignee() && !"".equals(bpmnPath.getEndTime()) && (bpmnPath.getTaskKey().startsWith("usertask") || bpmnPath.getTaskKey().startsWith("startevent_userTask"))) {
							// 执行时间不为空，流转人为空，任务key以("usertask")开头的不包含在工作流流转路径集合中
						} else {
							bpmnPaths.add(bpmnPath);	
						}
						
					} else if (hisActivityInst.getActivityType().equals("callActivity")) {
						// 当前活动节点类型为调用子流程(特殊处理)
						BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPaths(hisActivityInst);
						if (i != hisActivityInsts.size() - 1) {
							// 当前活动节点之间的连线
							PvmTransition pvmTransition = querySequenceBetweenActivities(hisActivityInst, hisActivityInsts.get(i + 1), readOnlyProcessDefinition);
							if (pvmTransition != null) {
								// 获取流转线名称：通过，拒绝
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								// 连线的标识
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}
						}
						
						// 正式处理提交流程提交信息
						bpmnPaths.add(bpmnPath);
					}
					// 其他类型的活动节点（分之网关）直接不做处理，继续循环下个活动节点的处理
				}
			}
		}
		pr.setResult(bpmnPaths);// 结果集信息对象
		pr.setSuccess(true);// 结果成功标识
		return pr;
	}
	
	/**
	 * 流转路径详情
	 * @param bpmnExecutionInfo
	 * @param typeQuery 查询类型：1 或 2
	 * @return 工作流路径集合
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnAllPath(BpmnExecutionInfo bpmnExecutionInfo, String typeQuery) {
		// Paired with the elapsed time printed just before returning.
		long startTime = System.currentTimeMillis();
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();
		List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		UserQuery userQuery  = processEngine.getIdentityService().createUserQuery();
		GroupQuery groupQuery  = processEngine.getIdentityService().createGroupQuery();
		
		HistoryService historyService = processEngine.getHistoryService();
		// 普通查询方案
		HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		HistoricActivityInstanceQuery historicActivityInstanceQuery = historyService.createHistoricActivityInstanceQuery();
		// 循环业务表单查询工作流结束节点信息
		for (ProcessDefinition processDefinition : processDefinitions) {
			List<HistoricProcessInstance> hisProcInstList = null;
			// 普通查询
			hisProcInstList = historicProcessInstanceQuery
					.processDefinitionId(processDefinition.getId())
					.orderByProcessInstanceStartTime()
					.asc()
					.list();
			// 查询当前业务功能下的所有流程实例数
			if(hisProcInstList.size() == 0){
				// 当前工单查询所有流程实例数为0
				continue;
			}
			// 获取指定业务功能下的流程定义信息（单个流程定义信息）
			ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl.getDeployedProcessDefinition(processDefinition.getId());
			for (HistoricProcessInstance hisProcInst : hisProcInstList) {
				// 获取指定流程定义信息下的流程实例信息的有序节点集信息
				List<HistoricActivityInstance> hisActivityInsts = historicActivityInstanceQuery.processInstanceId(hisProcInst.getId())
						.orderByHistoricActivityInstanceStartTime().asc().orderByHistoricActivityInstanceEndTime().asc().list();
				List<HistoricTaskInstance> hisTaskInstances = historyService.createHistoricTaskInstanceQuery().processInstanceId(hisProcInst.getId()).list();
				// The filter below reads ("2" and startCount != 1) or not startevent_userTask, so
				// every other activity is processed. Trace for type "2": first startevent_userTask
				// goes to the else branch and startCount becomes 2; a second, completed one is
				// processed as "completed_2" and startCount becomes 3. In type "1" it is always
				// skipped.
				int startCount = 1;
				// Carries the pretend-finish marker from the second-to-last activity to the
				// endEvent that follows it.
				boolean flag = false;
				// 开始循环所有流程实例集构建转换工作流流转路径对象
				for (int i = 0; i < hisActivityInsts.size(); i++) {
					HistoricActivityInstance hisActivityInst = hisActivityInsts.get(i);
					// 找到最后一个操作任务线并且不为空且任务里面包含bpmnPretendFinishProcessDescription
					if (i + 1 == hisActivityInsts.size() - 1 && null != hisActivityInst.getId() && null != hisActivityInst.getTaskId() ) { 
							// Reached only at the second-to-last index and only for an activity
							// that has a task.
							HistoricTaskInstance hisTask = historyService.createHistoricTaskInstanceQuery().taskId(hisActivityInst.getTaskId()).singleResult();
							if (hisTask.getDescription() != null && hisTask.getDescription().equals("bpmnPretendFinishProcessDescription")) {
								flag = true;
							}		
					}
					
					// 表示第一个开启线的标志, 忽略节点不加入进去 如办理工单个人
					if ( "2".equals(typeQuery) && startCount != 1 || !"startevent_userTask".equals(hisActivityInst.getActivityId())) {
						// 当前活动节点类型为用户任务
						BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPath(hisActivityInst);
						// The endEvent right after a marked activity receives the marker; clearing
						// flag limits it to one end event per instance.
						if(flag && hisActivityInst.getActivityType().equals("endEvent")){
							// 规定结束节点最后的描述信息flag置为true, 才会转变最后一个结束节点的流程描述
							bpmnPath.setDescription("bpmnPretendFinishProcessDescription");
							flag = false;
						}
						for (HistoricTaskInstance historicTaskInstance : hisTaskInstances) {
							// 根据任务删除原因设置操作类型
							if (historicTaskInstance.getId().equals(hisActivityInst.getTaskId())) {
								if ("jump".equals(historicTaskInstance.getDeleteReason())) {
									// 跳转
									bpmnPath.setActionType("jump");
									continue;
								}
								if ("revoked".equals(historicTaskInstance.getDeleteReason())) {
									// 撤回
									bpmnPath.setActionType("revoked");
									continue;
								}
								if ("completed".equals(historicTaskInstance.getDeleteReason())) {
									// 办理(流转结束任务)
									bpmnPath.setActionType("completed");
									continue;
								}
								if ("deleted".equals(historicTaskInstance.getDeleteReason())) {
									// 删除
									bpmnPath.setActionType("deleted");
									continue;
								}
								if ("returned".equals(historicTaskInstance.getDeleteReason())) {
									// 退回
									bpmnPath.setActionType("returned");
									continue;
								}
							}
						}
						// 在全网查询时, 令操作类型为completed的第二次启动为一个新的类型
						if ( "2".equals(typeQuery) && "startevent_userTask".equals(hisActivityInst.getActivityId()) && "completed".equals(bpmnPath.getActionType())) {
							// Each processed completed start gets its own suffix, so repeated
							// starts of the same ticket can be told apart in type "2".
							bpmnPath.setActionType("completed_" + startCount);
							startCount++;
						}
						if ("startEvent".equals(hisActivityInst.getActivityType())) {
							// 开始节点
							String startUserId = processEngine.getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(hisActivityInst.getProcessInstanceId()).singleResult().getStartUserId();
							// The start event row shows the user who started the instance, read
							// from the historic process instance by its id.
							bpmnPath.setAssignee(startUserId);
						}
						
						// 根据指定的工单查询出指定业务功能的流程实例的指定节点的流转人的姓名
						if (null == bpmnPath.getAssignee()) {
							// 未分配人则不做处理（该节点还未通知当前流程任务人）
						} else {					
							// 已分配人则进行转换
							String currentAssigneeNames = "";
							if (bpmnPath.getAssignee().contains(":")) {
								// 候选人、组
								String[] ugs = bpmnPath.getAssignee().split(":");
								// 候选人id数组
								String[] us = null;
								// Guards an assignee like ":g1": the user part is empty, us stays
								// null and only the group loop runs.
								if (!"".equals(ugs[0])) {
									us = ugs[0].split(",");
								}
								if(us != null && us.length>0){
									for (String userId : us) {
										User user = userQuery.userId(userId).singleResult();
										if(user == null){
											continue;
										}
										if ("".equals(currentAssigneeNames)) {
											currentAssigneeNames = "候选人：" + user.getFirstName();
										} else {
											currentAssigneeNames = currentAssigneeNames + "," + user.getFirstName();
										}
										
									}
								}
								// 候选组id数组
								String[] gs = ugs[1].split(",");
								if(gs != null){
									for (int j=0;j<gs.length;j++) {
										Group group = groupQuery.groupId(gs[j]).singleResult();
										if(group == null){
											continue;
										}
										if(!currentAssigneeNames.contains("候选组：")){
											if(!"".equals(currentAssigneeNames)){
												currentAssigneeNames = currentAssigneeNames + ";候选组：" + group.getName();
											}else{
												currentAssigneeNames = "候选组：" + group.getName();
											}
										}else{
											currentAssigneeNames = currentAssigneeNames + ","+group.getName();
										}
									}
								}		
							} else if (bpmnPath.getAssignee().contains(",")) {
								// 候选人
								// 候选人id数组
								String[] us = bpmnPath.getAssignee().split(",");
								if(us != null){
									for (String userId : us) {
										User user = userQuery.userId(userId).singleResult();
										if(user == null){
											continue;
										}
										if ("".equals(currentAssigneeNames)) {
											currentAssigneeNames = "候选人：" + user.getFirstName();
										}else{
											currentAssigneeNames = currentAssigneeNames +"," +user.getFirstName();
										}
									}
								}
							} else {
								// 流转人（候选人）
								String userName = "";
								User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
								if(user != null){
									if("".equals(bpmnPath.getEndTime())){
										userName = "候选人：" + user.getFirstName();
									}else{
										userName = user.getFirstName();
										// Finished single-assignee rows also name the task owner
										// when one is set, giving "N1(代N2)" for assignee N1 and
										// owner N2.
										String taskId = hisActivityInst.getTaskId();
										if(taskId != null){
											HistoricTaskInstance singleResult = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
											String owner = singleResult.getOwner();
											if(!"".equals(owner) && null != owner){
												User ownerUser = userQuery.userId(owner).singleResult();
												if(ownerUser != null){
													userName = userName + "(代" + ownerUser.getFirstName() + ")" ;
												}
											}
										}
									}
									bpmnPath.setAssigneeName(userName);
								}
							}
							if(!"".equals(currentAssigneeNames)){
								bpmnPath.setAssigneeName(currentAssigneeNames);
							}
						}
						
						if (i != hisActivityInsts.size() - 1) {
							// 当前活动节点之间的连线
							PvmTransition pvmTransition = querySequenceBetweenActivities(hisActivityInst,hisActivityInsts.get(i + 1), readOnlyProcessDefinition);
							if (pvmTransition != null) {
								// 获取流转线名称：通过，拒绝
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								// 连线的标识
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}

							// 处理会签节点的会签勾选唯一标识结果, 非会签实例节点, 直接跳过
							if(hisActivityInst.getActivityId().startsWith("countersign") && null != hisActivityInst.getEndTime() && null != hisActivityInst.getTaskId()){
								
								// Countersign handling runs only for finished activities with a
								// task whose id starts with "countersign", and only when a
								// successor exists, because it is nested in the last-index check.
								if(hisActivityInst.getTaskId() != null) {
									List<HistoricVariableInstance> hivarList = historyService.createHistoricVariableInstanceQuery().taskId(hisActivityInst.getTaskId()).list();
									for (int j = 0; j < hivarList.size(); j++) {
										if("countersignVariable".equals(hivarList.get(j).getVariableName())){
											// With several countersignVariable entries the last
											// one in the list wins, since the loop does not break.
											bpmnPath.setProperty(hivarList.get(j).getValue().toString());
										}
									}
								}
								/** 获取出线名称 */
								String sequenceId = "";
								// The first bpmnTransitionId variable of the task is taken as the
								// id of the flow chosen at this countersign.
								List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery().taskId(hisActivityInst.getTaskId()).list();
								for (int j = 0; j < list.size(); j++) {
									// 获取当前的流程唯一标识
									if("bpmnTransitionId".equals(list.get(j).getVariableName())){
										sequenceId = list.get(j).getValue().toString();
										break;
									} 
								}
								
								// 根据唯一标识获取当前会签节点的出线名称
								String sequenceName = "";
								PvmActivity findActivity = readOnlyProcessDefinition.findActivity(hisActivityInst.getActivityId());
								List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
								for (int j = 0; j < outgoingTransitions.size(); j++) {
									// Looks for the flow whose id is the activity id plus "Ka",
									// e.g. "countersign1Ka"; the flows leaving its destination are
									// searched for the id in sequenceId, and that flow's name
									// becomes the row's operation.
									if(outgoingTransitions.get(j).getId().equals(findActivity.getId()+"Ka")){
										// 该线为独一无二的转接线后面连接的节点
										List<PvmTransition> findOutgoingTransitions = outgoingTransitions.get(j).getDestination().getOutgoingTransitions();
										for (int k = 0; k < findOutgoingTransitions.size(); k++) {
											if(!"".equals(sequenceId) && sequenceId.equals(findOutgoingTransitions.get(k).getId())){
												// 当ID相匹配时
												sequenceName = findOutgoingTransitions.get(k).getProperty("name").toString();
											}
										}
									}
								}
								// "".endsWith(x) is true only for an empty x, so the negation
								// means a flow name was found.
								if(!"".endsWith(sequenceName)){
									bpmnPath.setOperation(sequenceName);
								}
							}
						}
						
						// 正式处理提交流程提交信息
						if ("1".equals(typeQuery)) {
							// Same omission rule as queryBpmnPath, extended to keys starting with
							// countersign.
							if (null == bpmnPath.getAssignee() && !"".equals(bpmnPath.getEndTime()) && (bpmnPath.getTaskKey().startsWith("usertask") || bpmnPath.getTaskKey().startsWith("startevent_userTask") || bpmnPath.getTaskKey().startsWith("countersign"))) {
								// 执行时间不为空，流转人为空，任务key以("usertask")开头的不包含在工作流流转路径集合中
							}else{
								bpmnPaths.add(bpmnPath);	
							}
						}else if("2".equals(typeQuery)) {
							bpmnPaths.add(bpmnPath);	
						}
					} else {
						// Counts skipped start activities, so the next startevent_userTask in type
						// "2" is processed.
						startCount++;
					}
					
				}
			}
		}
		pr.setResult(bpmnPaths);// 结果集信息对象
		pr.setSuccess(true);// 结果成功标识
		long endTime = System.currentTimeMillis();
		System.out.println("查询历史路径总耗时 ：" + (endTime - startTime));
		return pr;
	}
	
	
	/**查询当前一个历史活动节点到下一个历史活动节点之间的转换线
	 */
	private PvmTransition querySequenceBetweenActivities(HistoricActivityInstance hisActivityInst,HistoricActivityInstance nextHisActivityInst, ReadOnlyProcessDefinition readOnlyProcessDefinition) {
		// Returns the first outgoing flow of the current activity that points straight at the next
		// activity in history, or null when no flow joins them directly, for example after a jump
		// or when ordering puts a non-adjacent activity next.
		PvmActivity pvmActivity = readOnlyProcessDefinition.findActivity(hisActivityInst.getActivityId());
		List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
		PvmTransition betweenTransition = null;
		for (PvmTransition pvmTransition : pvmTransitions) {
			if (pvmTransition.getDestination().getId().equals(nextHisActivityInst.getActivityId())) {
				betweenTransition = pvmTransition;
				break;
			}
		}
		return betweenTransition;
	}
	
	/**转换历史活动实例对象到工作流路径对象
	 * @param hisActivityInst
	 * @return 工作流路径对象
	 */
	private BpmnPath transforHistoricActivityInstanceToBpmnPath(HistoricActivityInstance hisActivityInst) {
		// Converter used by queryBpmnPath and queryBpmnAllPath. For an open userTask it replaces
		// the historic assignee with a candidate string built from the task's identity links.
		TaskService taskService = processEngine.getTaskService();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BpmnPath bpmnPath = new BpmnPath();
		// Accumulators for the candidate string: user ids joined by commas, then ":" and group ids
		// joined by commas.
		String currentCandidateUserIds = "";
		String currentCandidateGroupIds = "";
		bpmnPath.setProcInstId(hisActivityInst.getProcessInstanceId());
		bpmnPath.setTaskKey(hisActivityInst.getActivityId());
		bpmnPath.setTaskId(hisActivityInst.getTaskId());
		bpmnPath.setTaskName(hisActivityInst.getActivityName());
		bpmnPath.setAssignee(hisActivityInst.getAssignee());
		// 开始时间
		bpmnPath.setStartTime(sdf.format(hisActivityInst.getStartTime()));
		// 结束时间
		String timeString = hisActivityInst.getEndTime() == null ? "" : sdf.format(hisActivityInst.getEndTime());
		if ("userTask".equals(hisActivityInst.getActivityType())) {
			if ("".equals(timeString)) { // 如果处理时间为空
				// 查询出当前用户任务节点的信息（groupId/userId）
				List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(hisActivityInst.getTaskId());
				// Only reached for open tasks, since the end-time check above routes finished ones
				// to the historic assignee.
				for (IdentityLink identityLink : identityLinksForTask) {
					// An assignee link wins over candidates: it replaces collected user ids,
					// clears groups and stops the scan. Example: links [candidate user u1, group
					// g1, assignee u3] give "u3"; [candidate user u1, group g1, candidate user u2]
					// give "u1,u2:g1".
					if ("assignee".equals(identityLink.getType())) {
						// 流程任务assignee已确定，结束循环分配
						currentCandidateUserIds = identityLink.getUserId();
						currentCandidateGroupIds = "";
						break;
					} else {
						// 流程任务assignee未确定
						// 获取组信息标识
						String groupId = identityLink.getGroupId();
						// 获取身份信息标识
						String userId = identityLink.getUserId();
						// 身份信息
						if (null != userId) {
							if ("".equals(currentCandidateUserIds)) {
								currentCandidateUserIds = userId;
							} else {
								currentCandidateUserIds += "," + userId;
							}
						}
						// 组信息
						if (null != groupId) {
							if("".equals(currentCandidateGroupIds)){
								currentCandidateGroupIds = groupId;
							}else{
								// Group duplicates are detected by substring containment on the
								// joined string, so an id contained in an earlier id is not
								// appended again.
								if(!currentCandidateGroupIds.contains(groupId)){
									currentCandidateGroupIds += "," + groupId;
								}
							}
						}
					}
				}
				// ":" is added only when at least one group id exists, which gives callers'
				// split(":") a second element; groups without users produce a string starting with
				// ":".
				if (!"".equals(currentCandidateGroupIds)) {
					// 候选人标识（中间用英文冒号分割区分前面为候选人标识，后面为组标识）
					currentCandidateUserIds += ":" + currentCandidateGroupIds;
				}
				// With no identity links the historic assignee set earlier remains.
				if (!"".equals(currentCandidateUserIds)) {
					bpmnPath.setAssignee(currentCandidateUserIds);
				}
			} else {
				// 处理时间不为空
				bpmnPath.setAssignee(hisActivityInst.getAssignee());
			}
		}
		bpmnPath.setEndTime(timeString);
		// 处理时间
		bpmnPath.setDurationInMillis(hisActivityInst.getDurationInMillis() == null ? -1 : hisActivityInst.getDurationInMillis());
		// 处理意见
		List<Comment> commentList = taskService.getTaskComments(hisActivityInst.getTaskId());
		if (commentList.size() == 1) {
			bpmnPath.setComment(commentList.get(0).getFullMessage());
		}
		return bpmnPath;
	}
	
	/**
	 * Variant of the converter for queryBpmnPaths that also fills parentTaskKey; the rest of the
	 * mapping is identical.
	 */
	private BpmnPath transforHistoricActivityInstanceToBpmnPaths(HistoricActivityInstance hisActivityInst) {
		TaskService taskService = processEngine.getTaskService();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BpmnPath bpmnPath = new BpmnPath();
		String currentCandidateUserIds = "";
		String currentCandidateGroupIds = "";
		// Keeps the text after the underscore: for "usertask1_subprocess2" the index of
		// "_subprocess" is 9, so substring(10) gives "subprocess2".
		if (hisActivityInst.getActivityId().contains("_subprocess")) {
			bpmnPath.setParentTaskKey(hisActivityInst.getActivityId().substring(hisActivityInst.getActivityId().indexOf("_subprocess") + 1));
		}
		bpmnPath.setProcInstId(hisActivityInst.getProcessInstanceId());
		bpmnPath.setTaskKey(hisActivityInst.getActivityId());
		bpmnPath.setTaskId(hisActivityInst.getTaskId());
		bpmnPath.setTaskName(hisActivityInst.getActivityName());
		bpmnPath.setAssignee(hisActivityInst.getAssignee());
		// 开始时间
		bpmnPath.setStartTime(sdf.format(hisActivityInst.getStartTime()));
		// 结束时间
		String timeString = hisActivityInst.getEndTime() == null ? "" : sdf.format(hisActivityInst.getEndTime());
		if ("userTask".equals(hisActivityInst.getActivityType())) {
			if ("".equals(timeString)) { // 如果处理时间为空
				// 查询出当前用户任务节点的信息（groupId/userId）
				List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(hisActivityInst.getTaskId());
				for (IdentityLink identityLink : identityLinksForTask) {
					if ("assignee".equals(identityLink.getType())) {
						// 流程任务assignee已确定，结束循环分配
						currentCandidateUserIds = identityLink.getUserId();
						currentCandidateGroupIds = "";
						break;
					} else {
						// 流程任务assignee未确定
						// 获取组信息标识
						String groupId = identityLink.getGroupId();
						// 获取身份信息标识
						String userId = identityLink.getUserId();
						// 身份信息
						if (null != userId) {
							if ("".equals(currentCandidateUserIds)) {
								currentCandidateUserIds = userId;
							} else {
								currentCandidateUserIds += "," + userId;
							}
						}
						// 组信息
						if (null != groupId) {
							if("".equals(currentCandidateGroupIds)){
								currentCandidateGroupIds = groupId;
							}else{
								if(!currentCandidateGroupIds.contains(groupId)){
									currentCandidateGroupIds += "," + groupId;
								}
							}
						}
					}
				}
				if (!"".equals(currentCandidateGroupIds)) {
					// 候选人标识（中间用英文冒号分割区分前面为候选人标识，后面为组标识）
					currentCandidateUserIds += ":" + currentCandidateGroupIds;
				}
				if (!"".equals(currentCandidateUserIds)) {
					bpmnPath.setAssignee(currentCandidateUserIds);
				}
			} else {
				// 处理时间不为空
				bpmnPath.setAssignee(hisActivityInst.getAssignee());
			}
		}
		bpmnPath.setEndTime(timeString);
		// 处理时间
		bpmnPath.setDurationInMillis(hisActivityInst.getDurationInMillis() == null ? -1 : hisActivityInst.getDurationInMillis());
		// 处理意见
		List<Comment> commentList = taskService.getTaskComments(hisActivityInst.getTaskId());
		if (commentList.size() == 1) {
			bpmnPath.setComment(commentList.get(0).getFullMessage());
		}
		return bpmnPath;
	}

	/**
	 * 流转路径详情-表结构分离版本, 查询该表结构分离下的轨迹信息
	 * @param bpmnExecutionInfo
	 * @param typeQuery 查询类型：1 或 2
	 * @param year  要查询操作表结构的年份
	 * @param currentYear  当前年份状态
	 * @return  工作流集合
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnAllPath_Migration(BpmnExecutionInfo bpmnExecutionInfo, String typeQuery,
			String year, boolean currentYear) {
		// When currentYear is false, repeats the queryBpmnAllPath walk over tables named
		// ACT_HI_PROCINST_, ACT_HI_ACTINST_ and ACT_HI_TASKINST_ followed by the year; when true,
		// it delegates to queryBpmnAllPath and ignores year.
		ProcessResult<List<BpmnPath>> processResult = new ProcessResult<List<BpmnPath>>();
		if(!currentYear){
			// 年份作为表名后缀拼接, 只能由数字组成
			if (year == null || !year.matches("\\d+")) {
				// A null year or one such as "20a1" fails here with a message and no result list,
				// before any query runs.
				processResult.setSuccess(false);
				processResult.setMessage("年份格式不正确：" + year);
				return processResult;
			}
			long startTime = System.currentTimeMillis();
			ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
			List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
			RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
			ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();
			List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
			UserQuery userQuery  = processEngine.getIdentityService().createUserQuery();
			GroupQuery groupQuery  = processEngine.getIdentityService().createGroupQuery();
			
			HistoryService historyService = processEngine.getHistoryService();
			
			// 循环业务表单查询工作流结束节点信息
			for (ProcessDefinition processDefinition : processDefinitions) {
				// 自定义化sql(多表操作)，工单号以绑定参数传入
				String sqlString = "select RES.* from ACT_HI_PROCINST_"+ year +" RES WHERE RES.PROC_DEF_ID_ = '" + processDefinition.getId() + "' and RES.BUSINESS_KEY_ = #{ticketId} order by RES.START_TIME_ asc";
				// The SQL text is passed as the "sql" parameter of the native query; the ticket id
				// is bound as the #{ticketId} parameter while the definition id and year are part
				// of the text.
				List<HistoricProcessInstance> hisProcInstList = historyService
						.createNativeHistoricProcessInstanceQuery().parameter("sql", sqlString)
						.parameter("ticketId", String.valueOf(bpmnExecutionInfo.getTicketId())).list();
				// 查询当前业务功能下的所有流程实例数
				if(hisProcInstList.size() == 0){
					// 当前工单查询所有流程实例数为0
					continue;
				}
				// 获取指定业务功能下的流程定义信息（单个流程定义信息）
				ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl.getDeployedProcessDefinition(processDefinition.getId());
				for (HistoricProcessInstance hisProcInst : hisProcInstList) {
					// 获取指定流程定义信息下的流程实例信息的有序节点集信息
					String sqlString1 = "select RES.* from ACT_HI_ACTINST_" + year + " RES WHERE RES.PROC_INST_ID_ = '" + hisProcInst.getId() + "' order by START_TIME_ asc, END_TIME_ asc";
					List<HistoricActivityInstance> hisActivityInsts = historyService
							.createNativeHistoricActivityInstanceQuery().parameter("sql", sqlString1).list();
					// All task rows of the instance, read once and scanned per activity for the
					// delete reason.
					String sqlString2 = "select distinct RES.* from ACT_HI_TASKINST_" + year +" RES WHERE RES.PROC_INST_ID_ = '" + hisProcInst.getId() + "' order by RES.ID_ asc";
					List<HistoricTaskInstance> hisTaskInstances = historyService
							.createNativeHistoricTaskInstanceQuery().parameter("sql", sqlString2).list();
					// startCount and flag work as in queryBpmnAllPath.
					int startCount = 1;
					boolean flag = false;
					// 开始循环所有流程实例集构建转换工作流流转路径对象
					for (int i = 0; i < hisActivityInsts.size(); i++) {
						HistoricActivityInstance hisActivityInst = hisActivityInsts.get(i);
						// 找到最后一个操作任务线并且不为空且任务里面包含bpmnPretendFinishProcessDescription
						if (i + 1 == hisActivityInsts.size() - 1 && null != hisActivityInst.getId() && null != hisActivityInst.getTaskId() ) {
							// The marker check reads the task from the year table instead of the
							// task service.
							String sqlString4 = "select distinct RES.* from ACT_HI_TASKINST_"+ year +" RES WHERE RES.ID_ = '" + hisActivityInst.getTaskId() + "' order by RES.ID_ asc";
							HistoricTaskInstance hisTask =
									historyService.createNativeHistoricTaskInstanceQuery().parameter("sql", sqlString4).singleResult();
							if (hisTask.getDescription() != null && hisTask.getDescription().equals("bpmnPretendFinishProcessDescription")) {
								flag = true;
							}		
						}
						
						// 表示第一个开启线的标志, 忽略节点不加入进去 如办理工单个人
						if ( "2".equals(typeQuery) && startCount != 1 || !"startevent_userTask".equals(hisActivityInst.getActivityId())) {
							
							// 当前活动节点类型为用户任务
							BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPath_Migration(hisActivityInst, year, currentYear);
							
							if(flag && hisActivityInst.getActivityType().equals("endEvent")){
								// 规定结束节点至今最后的描述信息flag置为true, 才会转变最后一个结束节点的流程描述
								bpmnPath.setDescription("bpmnPretendFinishProcessDescription");
								flag = false;
							}
							for (HistoricTaskInstance historicTaskInstance : hisTaskInstances) {
								// 根据任务删除原因设置操作类型
								if (historicTaskInstance.getId().equals(hisActivityInst.getTaskId())) {
									if ("jump".equals(historicTaskInstance.getDeleteReason())) {
										// 跳转
										bpmnPath.setActionType("jump");
										continue;
									}
									if ("revoked".equals(historicTaskInstance.getDeleteReason())) {
										// 撤回
										bpmnPath.setActionType("revoked");
										continue;
									}
									if ("completed".equals(historicTaskInstance.getDeleteReason())) {
										// 办理(流转结束任务)
										bpmnPath.setActionType("completed");
										continue;
									}
									if ("deleted".equals(historicTaskInstance.getDeleteReason())) {
										// 删除
										bpmnPath.setActionType("deleted");
										continue;
									}
									if ("returned".equals(historicTaskInstance.getDeleteReason())) {
										// 退回
										bpmnPath.setActionType("returned");
										continue;
									}
								}
							}
							// 在全网查询时, 令操作类型为completed的第二次启动为一个新的类型
							if ( "2".equals(typeQuery) && "startevent_userTask".equals(hisActivityInst.getActivityId()) && "completed".equals(bpmnPath.getActionType())) {
								bpmnPath.setActionType("completed_" + startCount);
								startCount++;
							}
							if ("startEvent".equals(hisActivityInst.getActivityType())) {
								// 开始节点
								String sqlString3 = "select RES.* from ACT_HI_PROCINST_" + year + " RES WHERE RES.PROC_INST_ID_ = '" + hisActivityInst.getProcessInstanceId() + "' order by RES.ID_ asc";
								// The start user is read from the year process-instance table.
								String startUserId = historyService.createNativeHistoricProcessInstanceQuery().parameter("sql", sqlString3).singleResult().getStartUserId();
								bpmnPath.setAssignee(startUserId);
							}
							
							// 根据指定的工单查询出指定业务功能的流程实例的指定节点的流转人的姓名
							if (null == bpmnPath.getAssignee()) {
								// 未分配人则不做处理（该节点还未通知当前流程任务人）
							} else {					
								// 已分配人则进行转换
								String currentAssigneeNames = "";
								if (bpmnPath.getAssignee().contains(":")) {
									// 候选人、组
									String[] ugs = bpmnPath.getAssignee().split(":");
									// 候选人id数组
									String[] us = null;
									if (!"".equals(ugs[0])) {
										us = ugs[0].split(",");
									}
									if(us != null && us.length>0){
										for (String userId : us) {
											User user = userQuery.userId(userId).singleResult();
											if (user == null) {
												continue;
											}
											if ("".equals(currentAssigneeNames)) {
												currentAssigneeNames = "候选人：" + user.getFirstName();
											} else {
												currentAssigneeNames = currentAssigneeNames + "," + user.getFirstName();
											}
											
										}
									}
									// 候选组id数组
									String[] gs = ugs[1].split(",");
									if(gs != null){
										for (int j=0;j<gs.length;j++) {
											Group group = groupQuery.groupId(gs[j]).singleResult();
											if(group == null){
												continue;
											}
											if(!currentAssigneeNames.contains("候选组：")){
												if(!"".equals(currentAssigneeNames)){
													currentAssigneeNames = currentAssigneeNames + ";候选组：" + group.getName();
												}else{
													currentAssigneeNames = "候选组：" + group.getName();
												}
											}else{
												currentAssigneeNames = currentAssigneeNames + ","+group.getName();
											}
										}
									}		
								} else if (bpmnPath.getAssignee().contains(",")) {
									// 候选人
									// 候选人id数组
									String[] us = bpmnPath.getAssignee().split(",");
									if(us != null){
										for (String userId : us) {
											User user = userQuery.userId(userId).singleResult();
											if (user == null) {
												continue;
											}
											if ("".equals(currentAssigneeNames)) {
												currentAssigneeNames = "候选人：" + user.getFirstName();
											}else{
												currentAssigneeNames = currentAssigneeNames +"," +user.getFirstName();
											}
										}
									}
								} else {
									// 流转人（候选人）
									String userName = "";
									User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
									if(user != null){
										if("".equals(bpmnPath.getEndTime())){
											userName = "候选人：" + user.getFirstName();
										}else{
											userName = user.getFirstName();
											String taskId = hisActivityInst.getTaskId();
											if(taskId != null){
												// The task owner for the "(代...)" suffix comes from
												// the year task table.
												String sqlString3 = "select distinct RES.* from ACT_HI_TASKINST_"+ year +" RES  WHERE RES.ID_ = '"+taskId+"' order by RES.ID_ ";
												HistoricTaskInstance singleResult = historyService.createNativeHistoricTaskInstanceQuery().parameter("sql", sqlString3).singleResult();
												String owner = singleResult.getOwner();
												if(!"".equals(owner) && null != owner){
													User ownerUser = userQuery.userId(owner).singleResult();
													if(ownerUser != null){
														userName = userName + "(代" + ownerUser.getFirstName() + ")" ;
													}
												}
											}
										}
										bpmnPath.setAssigneeName(userName);
									}
								}
								if(!"".equals(currentAssigneeNames)){
									bpmnPath.setAssigneeName(currentAssigneeNames);
								}
							}
							
							if (i != hisActivityInsts.size() - 1) {
								// 当前活动节点之间的连线
								PvmTransition pvmTransition = querySequenceBetweenActivities(hisActivityInst,hisActivityInsts.get(i + 1), readOnlyProcessDefinition);
								if (pvmTransition != null) {
									// 获取流转线名称：通过，拒绝
									bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
									// 连线的标识
									bpmnPath.setSequenceKey(pvmTransition.getId());
								}
	
								// 处理会签节点的会签勾选唯一标识结果, 非会签实例节点, 直接跳过
								if(hisActivityInst.getActivityId().startsWith("countersign") && null != hisActivityInst.getEndTime() && null != hisActivityInst.getTaskId()){
									
									if(hisActivityInst.getTaskId() != null) {
										// Variable lookups for countersign data use the standard
										// history variable query, not a year table.
										List<HistoricVariableInstance> hivarList = historyService.createHistoricVariableInstanceQuery().taskId(hisActivityInst.getTaskId()).list();
										for (int j = 0; j < hivarList.size(); j++) {
											if("countersignVariable".equals(hivarList.get(j).getVariableName())){
												bpmnPath.setProperty(hivarList.get(j).getValue().toString());
											}
										}
									}
									/** 获取出线名称 */
									String sequenceId = "";
									List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery().taskId(hisActivityInst.getTaskId()).list();
									for (int j = 0; j < list.size(); j++) {
										// 获取当前的流程唯一标识
										if("bpmnTransitionId".equals(list.get(j).getVariableName())){
											sequenceId = list.get(j).getValue().toString();
											break;
										} 
									}
									
									// 根据唯一标识获取当前会签节点的出线名称
									String sequenceName = "";
									PvmActivity findActivity = readOnlyProcessDefinition.findActivity(hisActivityInst.getActivityId());
									List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
									for (int j = 0; j < outgoingTransitions.size(); j++) {
										if(outgoingTransitions.get(j).getId().equals(findActivity.getId()+"Ka")){
											// 该线为独一无二的转接线后面连接的节点
											List<PvmTransition> findOutgoingTransitions = outgoingTransitions.get(j).getDestination().getOutgoingTransitions();
											for (int k = 0; k < findOutgoingTransitions.size(); k++) {
												if(!"".equals(sequenceId) && sequenceId.equals(findOutgoingTransitions.get(k).getId())){
													// 当ID相匹配时
													sequenceName = findOutgoingTransitions.get(k).getProperty("name").toString();
												}
											}
										}
									}
									if(!"".endsWith(sequenceName)){
										bpmnPath.setOperation(sequenceName);
									}
								}
							}
							
							// 正式处理提交流程提交信息
							if ("1".equals(typeQuery)) {
								if (null == bpmnPath.getAssignee() && !"".equals(bpmnPath.getEndTime()) && (bpmnPath.getTaskKey().startsWith("usertask") || bpmnPath.getTaskKey().startsWith("startevent_userTask") || bpmnPath.getTaskKey().startsWith("countersign"))) {
									// 执行时间不为空，流转人为空，任务key以("usertask")开头的不包含在工作流流转路径集合中
								}else{
									bpmnPaths.add(bpmnPath);	
								}
							}else if("2".equals(typeQuery)) {
								bpmnPaths.add(bpmnPath);	
							}
						} else {
							startCount++;
						}
						
					}
				}
			}
			pr.setResult(bpmnPaths);// 结果集信息对象
			pr.setSuccess(true);// 结果成功标识
			long endTime = System.currentTimeMillis();
			System.out.println("查询历史路径总耗时 ：" + (endTime - startTime));
			processResult = pr;
		}else{
			// 否则去查询默认的结构表即可
			processResult = queryBpmnAllPath(bpmnExecutionInfo, typeQuery);
		}
		return processResult;
	}

	/**
	 * 转换历史活动实例对象到工作流路径对象
	 * @param hisActivityInst
	 * @param year  历史表分离的年份
	 * @param currentYear  当前年份状态
	 * @return  工作流对象
	 */
	private BpmnPath transforHistoricActivityInstanceToBpmnPath_Migration(HistoricActivityInstance hisActivityInst, 
			String year, boolean currentYear) { 
		// Migration converter: the assignee is the historic assignee in both branches of the
		// userTask check, so open tasks show that value instead of candidates; executionId is
		// filled as well.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BpmnPath bpmnPath = new BpmnPath();
		// 候选人集
		String currentCandidateUserIds = "";
		// 候选组集
		String currentCandidateGroupIds = "";
		bpmnPath.setProcInstId(hisActivityInst.getProcessInstanceId());
		bpmnPath.setExecutionId(hisActivityInst.getExecutionId());
		bpmnPath.setTaskKey(hisActivityInst.getActivityId());
		bpmnPath.setTaskId(hisActivityInst.getTaskId());
		bpmnPath.setTaskName(hisActivityInst.getActivityName());
		bpmnPath.setAssignee(hisActivityInst.getAssignee());
		// 开始时间
		bpmnPath.setStartTime(sdf.format(hisActivityInst.getStartTime()));
		// 结束时间
		String timeString = hisActivityInst.getEndTime() == null ? "" : sdf.format(hisActivityInst.getEndTime());
		if ("userTask".equals(hisActivityInst.getActivityType())) {
			if ("".equals(timeString)) { 
			} else {
				// 处理时间不为空
				bpmnPath.setAssignee(hisActivityInst.getAssignee());
			}
		}
		bpmnPath.setEndTime(timeString);
		// 处理时间
		bpmnPath.setDurationInMillis(hisActivityInst.getDurationInMillis() == null ? -1 : hisActivityInst.getDurationInMillis());
		// 处理意见
		if(null != hisActivityInst.getTaskId()){
			// The DAO gets the table name ACT_HI_COMMENT_ plus the year and the task id; each
			// returned map is read by its "commentContent" key, and only a single comment is used.
			Map<String, String> map = new HashMap<String, String>();
			map.put("tableName", "ACT_HI_COMMENT_"+ year);
			map.put("taskId", hisActivityInst.getTaskId());
			// 调用自定义的sql的方式获取相应的评论
			List<Map<String, String>> commentString  = bpmnScanLogDao.selectCommentByTaskId(map);
			if (commentString.size() == 1) {
				// 只有评论列表只有一条时有效
				bpmnPath.setComment(commentString.get(0).get("commentContent"));
			}
		}
		return bpmnPath;
	}

	/**
	 * Returns the historic tasks that precede the current pending node of the ticket's one running
	 * instance, in start-time order; fails with BPM_00028 when no definition of the category has
	 * exactly one running instance for the ticket.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnHisNod(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		List<ProcessDefinition> processDefinitions = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType())
				.list();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		ProcessInstanceQuery processInstancerQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		ProcessInstance processInstance = null;
		// 循环查找流程实例
		for (ProcessDefinition processDefinition : processDefinitions) {
			// The query object is reused and only the definition filter changes; the first
			// definition with exactly one running instance is used, while zero or several matches
			// move on to the next definition.
			processInstancerQuery.processDefinitionId(processDefinition.getId());
			// 唯一的工单查询出唯一的流程实例
			if (processInstancerQuery.count() == 1) {
				processInstance = processInstancerQuery.singleResult();
				break;
			}
		}
		// 循环流程实例进行处理
		if (processInstance != null) {
			HistoryService historyService = processEngine.getHistoryService();
			List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstance.getId()).orderByHistoricTaskInstanceStartTime().asc().list();
			int lastNodeIndex = -1;
			TaskService taskService = processEngine.getTaskService();
			List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
			// For each active task the index of the first historic task with the same definition
			// key is found; with several active tasks the last one processed wins. Example:
			// historic keys [A, B, C, B] and an active task at B give index 1, so only A is
			// returned.
			for (Task task : tasks) {
				int hisTaskIndex = 0;
				for (HistoricTaskInstance hisTaskInst : hisTaskInstList) {
					if (hisTaskInst.getTaskDefinitionKey().equals(task.getTaskDefinitionKey())) {
						lastNodeIndex = hisTaskIndex;
						break;
					}
					hisTaskIndex++;
				}
			}
			// No match leaves the list empty but the result still succeeds.
			if (lastNodeIndex > -1) {
				// 计算当前流程实例待办任务之前流转的任务节点集
				for (int i = 0; i < lastNodeIndex; i++) {
					BpmnPath bpmnPath = transforHistoricTaskInstanceToBpmnPath(hisTaskInstList.get(i));
					bpmnPaths.add(bpmnPath);
				}
			}
			pr.setSuccess(true);
			pr.setResult(bpmnPaths);
		} else {
			pr.setSuccess(false);
			pr.setCode("BPM_00028");
			pr.setMessage("当前流程定义无对应的流程实例");
		}
		return pr;
	}

	/**
	 * Builds one combined path for a chain of tickets given in order as maps with "bpmnType" and
	 * "ticketId". A finished instance contributes its historic tasks, an unfinished one its done
	 * tasks plus a projected route from its pending node, and a ticket without an instance a
	 * projected route from startevent_userTask. Comments are attached in one pass at the end.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap, String queryType) {
		long startTime = System.currentTimeMillis();
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPathList = new ArrayList<BpmnPath>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Collects quoted task ids as "'id1','id2'," for the final IN-list comment query.
		StringBuffer hiTaskIdSB = new StringBuffer();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		// 循环查找流程实例
		int length = listMap.size();
		for (int k = 0;k<length;k++) {
			Object bpmnTypeObj = listMap.get(k).get("bpmnType");
			Object ticketIdObj = listMap.get(k).get("ticketId");
			String bpmnType = null;
			String ticketId = "";
			HistoricProcessInstance hiPi = null;
			List<ProcessDefinition> pdList = null;
			List<HistoricProcessInstance> piList = new ArrayList<HistoricProcessInstance>();
			if(bpmnTypeObj==null) {
				bpmnType = "";
			}else {
				bpmnType = bpmnTypeObj.toString();
			}
			// A null or empty ticket id leaves piList empty, which leads to the projected-route
			// branch.
			if(ticketIdObj==null||"".equals(ticketIdObj)) {
				// 无业务数据
			}else {
				ticketId = ticketIdObj.toString();
				piList = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(ticketId).list();
			}
			if (!piList.isEmpty()) {
				// With several instances for the business key, the first in list order whose
				// definition belongs to the bpmnType category is taken.
				if (piList.size() == 1) {
					hiPi = piList.get(0);
				}else {
					pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
					boolean found = false;
					int piListSize = piList.size();
					for (int i = 0;i<piListSize && !found;i++){
						int pdListSize = pdList.size();
						for (int j = 0;j<pdListSize;j++) {
							if (piList.get(i).getProcessDefinitionId().equals(pdList.get(j).getId())) {
								hiPi = piList.get(i);
								found = true;
								break;
							}
						}
					}
				}
				// Stops the whole call with a failure; rows built for earlier tickets are not set
				// as the result.
				if (hiPi == null) {
					pr.setSuccess(false);
					pr.setMessage("流程类型:" + bpmnType + " 与工单号：" + ticketId +" 不匹配！");
					return pr;
				}
				if (hiPi.getEndTime() == null) {
					// 未结束的流程实例
					ProcessDefinitionEntity pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(hiPi.getProcessDefinitionId());
					String waittingTaskNodeId = null;
					// Tasks are read ordered by end time; the last row is taken as the pending
					// task, is not added as a row, and its definition key is where projection
					// starts.
					String sql = "select * from act_hi_taskinst hiti where hiti.proc_inst_id_ = '" + hiPi.getId() + "' order by hiti.end_time_ asc";
					List<HistoricTaskInstance> hiTaskList = historyService.createNativeHistoricTaskInstanceQuery().parameter("sql", sql).list();
					// 最后一条历史任务记录就是当前流程实例的待办任务（待流程引擎按照流程定义计算/未结束待办任务对应的下个活动节点）
					int hiTaskListSize = hiTaskList.size();
					for (int i = 0; i < hiTaskListSize; i++) {
						if (i == hiTaskListSize - 1) {
							waittingTaskNodeId = hiTaskList.get(i).getTaskDefinitionKey();
						} else {
							hiTaskIdSB.append("'" + hiTaskList.get(i).getId() + "',");
							bpmnPathList.add(getBpmnPath(bpmnType, hiTaskList.get(i), null,sdf));
						}
					}
					// 计算转换流程引擎对应的任务节点集
					getUnFinishNodeInfo(bpmnPathList, pde, ticketId, waittingTaskNodeId, listMap.get(k), false, k == length-1);
				} else {
					// 已结束的流程实例
					List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(hiPi.getId()).orderByHistoricTaskInstanceEndTime().asc().list();
					int hiTaskListSize = hiTaskList.size();
					for (int i = 0; i < hiTaskListSize; i++) {
						hiTaskIdSB.append("'" + hiTaskList.get(i).getId() + "',");
						bpmnPathList.add(getBpmnPath(bpmnType, hiTaskList.get(i), null, sdf));
					}
					// 虚拟结束的流程不再处理后续工单
					if (!hiTaskList.isEmpty() && hiTaskList.size() > 0 && "bpmnPretendFinishProcessDescription".equals(hiTaskList.get(hiTaskList.size() - 1).getDescription())) {
						break;
					}
					// Only the final ticket gets an end event row, taken from its most recent
					// endEvent by end time.
					if (k == listMap.size() - 1) {
						// 最后一个流程追加结束节点
						List<HistoricActivityInstance> hiActNodeList = historyService.createHistoricActivityInstanceQuery().processInstanceId(hiPi.getId()).activityType("endEvent").orderByHistoricActivityInstanceEndTime().desc().list();
						if (!hiActNodeList.isEmpty()) {
							bpmnPathList.add(getBpmnPath(bpmnType, null, hiActNodeList.get(0), sdf));
						}
					}
				}
			} else {
				ProcessDefinitionQuery processDefinitionQuery = repositoryService
						.createProcessDefinitionQuery()
						.processDefinitionCategory(bpmnType);
				// ActivitiHelper narrows the category query using template definitions;
				// singleResult below then expects exactly one definition, since Activiti throws
				// when more than one matches.
				ActivitiHelper activitiHelper = new ActivitiHelper();
				activitiHelper.filterProcessDefinitionQuery(bpmnType,processDefinitionQuery,bpmnTemplateDefDao);
				if(processDefinitionQuery.count() < 1){
					pr.setSuccess(false);
					pr.setMessage("流程类型:" + bpmnType + "," + "该流程类型无对应的流程定义");
					pr.setCode("BPM_0000");
					return pr;
				}
				String pdId = processDefinitionQuery.singleResult().getId();
				ProcessDefinitionEntity pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pdId);
				// k == 0 and k == length-1 tell the walk whether this is the first or the last
				// ticket; only the last may include the end event.
				getUnFinishNodeInfo(bpmnPathList, pde, ticketId,"startevent_userTask",listMap.get(k), k == 0, k == length-1);
			}
		}
		if (hiTaskIdSB != null) {
			String hiTaskIds = hiTaskIdSB.toString();
			if (!"".equals(hiTaskIds)) {
				// Drops the trailing comma, e.g. "'t1','t2'," becomes "'t1','t2'".
				String hiTaskIdsIn = hiTaskIds.substring(0, hiTaskIds.length() - 1);
				// Comment rows are mapped onto HistoricTaskInstance: task_id_ as ID_ and message_
				// as DESCRIPTION_, so getId and getDescription below return the task id and the
				// comment text. Only AddComment rows are read.
				String sql = "select hic.task_id_ as id_, hic.proc_inst_id_, hic.message_ as DESCRIPTION_ from act_hi_comment hic where hic.task_id_ in ("+ hiTaskIdsIn +") and hic.action_ = 'AddComment'";
				List<HistoricTaskInstance> hiTaskComment = historyService.createNativeHistoricTaskInstanceQuery().parameter("sql", sql).list();
				if (!hiTaskComment.isEmpty()) {
					// 以任务id为key组装意见, 全部匹配后提前结束循环
					Map<String, String> taskIdCommentMap = new HashMap<String, String>();
					int count = 0;
					for (HistoricTaskInstance historicTaskInstance : hiTaskComment) {
						// For a task with several comments, the later row in result order
						// overwrites the earlier one.
						taskIdCommentMap.put(historicTaskInstance.getId(), historicTaskInstance.getDescription());
					}
					int bpmnPathListSize = bpmnPathList.size();
					// The scan stops once as many rows have matched as the map has keys, so when
					// several rows share a task id, later rows may be left without a comment.
					for (int i = 0; i < bpmnPathListSize && count!=taskIdCommentMap.size(); i++) {
						if (taskIdCommentMap.containsKey(bpmnPathList.get(i).getTaskId())) {
							count ++;
							bpmnPathList.get(i).setComment(taskIdCommentMap.get(bpmnPathList.get(i).getTaskId()));
						}
					}
				}
			}
		}
		pr.setResult(bpmnPathList);// 结果集信息对象
		pr.setSuccess(true);// 结果成功标识
		long endTime = System.currentTimeMillis();
		System.out.println("查询全流程流转路径耗时 ：" + (endTime - startTime));
		return pr;
	}
	
	/**
	 * 根据历史任务信息或者历史节点信息转换成bpmnpath对象
	 * @param bpmnType
	 * @param hiTask
	 * @param hiActNode
	 * @param sdf
	 * @return
	 */
	private BpmnPath getBpmnPath(String bpmnType, HistoricTaskInstance hiTask, HistoricActivityInstance hiActNode, SimpleDateFormat sdf){
		// Fills a row from a task, an activity, or both; callers pass one and null. Start time is
		// set only when an end time exists, so open entries carry neither time, and the action
		// type is the raw delete reason.
		BpmnPath bpmnPath = new BpmnPath();
		bpmnPath.setBpmnType(bpmnType);
		if (null != hiTask) {
			bpmnPath.setActionType(hiTask.getDeleteReason());
			bpmnPath.setAssignee(hiTask.getAssignee());
			bpmnPath.setDescription(hiTask.getDescription());
			if(hiTask.getEndTime()!=null) {
				bpmnPath.setEndTime(sdf.format(hiTask.getEndTime()));		
			}
			bpmnPath.setExecutionId(hiTask.getExecutionId());
			bpmnPath.setProcInstId(hiTask.getProcessInstanceId());
			if(hiTask.getEndTime()!=null) {
				bpmnPath.setStartTime(sdf.format(hiTask.getStartTime()));				
			}
			bpmnPath.setTaskId(hiTask.getId());
			bpmnPath.setTaskKey(hiTask.getTaskDefinitionKey());
			bpmnPath.setTaskName(hiTask.getName());
		} 
		if (null != hiActNode) {
			if(hiActNode.getEndTime()!=null) {
				bpmnPath.setEndTime(sdf.format(hiActNode.getEndTime()));					
			}
			bpmnPath.setExecutionId(hiActNode.getExecutionId());
			bpmnPath.setProcInstId(hiActNode.getProcessInstanceId());
			if(hiActNode.getEndTime()!=null) {
				bpmnPath.setStartTime(sdf.format(hiActNode.getStartTime()));
			}
			bpmnPath.setTaskKey(hiActNode.getActivityId());
			bpmnPath.setTaskName(hiActNode.getActivityName());
		}
		return bpmnPath;
	}
	
	/**从未完成节点开始推算到结束节点的流转节点集, 追加到bpmnPathList中
	 * @param bpmnPathList 结果集合
	 * @param pde 流程定义
	 * @param ticketId 工单号
	 * @param unFinishNodeId 未完成节点标识
	 * @param businessData 业务数据
	 * @param first 是否第一个流程
	 * @param last 是否最后一个流程
	 */
	private void getUnFinishNodeInfo(List<BpmnPath> bpmnPathList,ProcessDefinitionEntity pde,String ticketId,String unFinishNodeId, Map<String, Object> businessData, boolean first, boolean last){
		// Walks the definition graph from unFinishNodeId, adding one row per node (key, category,
		// name only) until an endEvent is reached. One context and factory serve every condition
		// on the walk, so variables registered for one flow stay visible to the next. businessData
		// is modified through its bpmnTransitionId entry.
		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();
		List<BpmnPath> bpmnPathListTemp = new ArrayList<BpmnPath>();
		// 计算当前流程实例待办任务下个活动节点之后流转到结束节点的任务节点集
		ActivityImpl unFinishTaskNodeActivity = pde.findActivity(unFinishNodeId);
		boolean skip = false;
		do {
			BpmnPath bpmnPath = new BpmnPath();
			String nodeId = unFinishTaskNodeActivity.getId();
			String nodeType = (String) unFinishTaskNodeActivity.getProperty("type");
			bpmnPath.setTaskKey(nodeId);
			bpmnPath.setBpmnType(pde.getCategory());
			if(unFinishTaskNodeActivity.getProperty("name")!=null) {
				bpmnPath.setTaskName((String) unFinishTaskNodeActivity.getProperty("name"));
			}else {
				// Nodes without a name property get a fixed placeholder name.
				bpmnPath.setTaskName("未配置该任务节点名称");
			}
			if(!"endEvent".equals(nodeType)) {
				List<PvmTransition> outgoingTransitions = unFinishTaskNodeActivity.getOutgoingTransitions();
				if(!(outgoingTransitions.size()==1)) {
					// 当前节点nodeId不指向唯一节点的情况下
					PvmTransition verifySuccessSequence = null;
					PvmTransition defaultSequence = null;
					// Keys of nodes already on this walk; fallback choices avoid them so the walk
					// does not re-enter a loop.
					List<String> taskKeyList = (List<String>) CollectionUtils.collect(bpmnPathListTemp, new Transformer(){
						@Override
						public Object transform(Object arg0) {
							BpmnPath item = (BpmnPath) arg0;
							return item.getTaskKey();
						}
					});
					// The first flow whose condition evaluates true is taken; flows without
					// condition text never count as true. The flow id is put into businessData as
					// bpmnTransitionId before evaluation so the expression can refer to it.
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						String conditionText = (String) outgoingTransition.getProperty("conditionText");
						boolean verifySequenceCondition = false;
						if(conditionText != null && !"".equals(conditionText)) {
							businessData.put("bpmnTransitionId", outgoingTransition.getId());
							verifySequenceCondition = verifySequenceCondition(conditionText, businessData, factory, context, null, ticketId,"");
						}
						if(verifySequenceCondition) {
							verifySuccessSequence = outgoingTransition;
							break;
						}else {
							// Fallback among flows not true: the first with an unvisited
							// destination; an endEvent-bound fallback is kept; otherwise an
							// endEvent-bound flow replaces it; otherwise the unvisited flow with
							// the smaller number wins.
							if(defaultSequence == null){
								if(!taskKeyList.contains(outgoingTransition.getDestination().getId())){
									defaultSequence = outgoingTransition;
								}
							}else{
								if("endEvent".equals(defaultSequence.getDestination().getProperty("type"))){
									// 如果连线指向结束节点，则直接跳过，因为原先连线已为默认指向
								} else
									if("endEvent".equals(outgoingTransition.getDestination().getProperty("type"))){
										// 该流转线指向结束节点,直接置为默认流转线
										defaultSequence = outgoingTransition;
									}else{
										if(!taskKeyList.contains(outgoingTransition.getDestination().getId())){
											// 都是非结束节点上的情况, 取线ID序号较小的
											int defaultNum = Integer.valueOf(defaultSequence.getId().substring(4, defaultSequence.getId().indexOf("_")));
											int currentNum = Integer.valueOf(outgoingTransition.getId().substring(4, outgoingTransition.getId().indexOf("_")));
											if(defaultNum > currentNum){
												defaultSequence = outgoingTransition;
											}
										}
									}
							}
						}
					}
					if(verifySuccessSequence != null) {
						unFinishTaskNodeActivity = (ActivityImpl) verifySuccessSequence.getDestination();
					}else {
						unFinishTaskNodeActivity = (ActivityImpl) defaultSequence.getDestination();
					}
				}else{
					// With a single outgoing flow it is followed without evaluating its condition.
					unFinishTaskNodeActivity = (ActivityImpl) outgoingTransitions.get(0).getDestination();						
				}
			}else {
				skip = true;
			}
			// The endEvent row is added only for the last ticket; every other node is always
			// added.
			if(last || !"endEvent".equals(nodeType)){
				//只有当最后一个流程，最后一个节点才能指向结束节点,前面只能是提交按钮才可以正常指向
				bpmnPathListTemp.add(bpmnPath);	
			}
		} while(!skip);
		// Rows are appended to the caller's list only after the walk reaches its end node.
		bpmnPathList.addAll(bpmnPathListTemp);
	} 
	
	/**
	 * 
	 * 根据当前业务表数据校验指定的条件表达式的结果
	 * @return
	 */
	private boolean verifySequenceCondition(String conditionText,Map<String, Object> variables,ExpressionFactory factory, SimpleContext context,String piId,String ticketId,String userId){
		// Evaluates conditionText as a JUEL boolean expression, with variables from the map plus
		// values fetched from business tables. When piId is non-null, fetched values are also
		// stored as process variables; the shown caller passes null piId and an empty userId.
		RuntimeService runtimeService = processEngine.getRuntimeService();
		IdentityService identityService = processEngine.getIdentityService();
		// If the text mentions prevTransactorRole or prevTransactorDept, the user's groups are
		// scanned: the first group of type "2" whose id appears in the text sets
		// prevTransactorRole, one of type "1" sets prevTransactorDept. If none matches, flag stays
		// true and the method returns false without evaluating.
		boolean flag = false;
		// 注册流程人角色/机构
		if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept")) {
			// 得到当前下一节点执行人所在组信息
			List<Group> prevGroupList = identityService.createGroupQuery().groupMember(userId).list();
			boolean unmatched = true;
			for (Group group : prevGroupList) {
				if ("2".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorRole", group.getId());
					if(piId!=null) {
						runtimeService.setVariable(piId, "prevTransactorRole", group.getId());
					}
					unmatched = false;
					break;
				} else if ("1".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorDept", group.getId());
					if(piId!=null) {
						runtimeService.setVariable(piId, "prevTransactorDept", group.getId());
					}
					unmatched = false;
					break;
				}
			}
			flag = unmatched;
		}
		// 根据条件表达式匹配原生sql表达式转换成变量
		String[] parts = conditionText.split(" and | or ");
		// The text is split on " and " or " or " with surrounding spaces, so "a&&b" stays one
		// part; parts are only scanned for table lookups, and the full text is evaluated later.
		for (int i = 0; i < parts.length; i++) {
			if (!"".equals(parts[i].trim())) {
				String express = parts[i].trim();
				// 根据表达式判定是否查询数据库进行组装最后的表达式
				if(express.indexOf("H___Q") >-1){
					// Piece counts: 3 means table, field; 4 means business field, table, field; 5
					// means business table, business field, table, field. Example:
					// "${orderH___QstatusH___Q=='1'}" gives ["${order", "status", "=='1'}"], table
					// "order" once $ { ! ( ) are stripped, field "status", and the variable
					// "orderH___QstatusH___Q".
					String[] expressArray = parts[i].trim().split("H___Q");
					// 需要占位的字段信息, 表名和表变量之间以"H___Q"作为分割符号
					String tablePart = null;
					String fieldPart = null;
					// 限定或者此条件下的ticketId
					String whereCondition = ticketId;
					// 用户判别当前的字段是否是用户自定义的表单还是自定义的变量
					String busField = null;
					// 用户自定义的表单
					String busTableName = null;
					if (expressArray.length == 3) {
						tablePart = expressArray[0];
						fieldPart = expressArray[1];
					} else if (expressArray.length == 4) {
						tablePart = expressArray[1];
						fieldPart = expressArray[2];
						// 以下两种都是为了防错 
						busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						// The business field is looked up in upper then lower case; a missing
						// value makes the whole condition false at once.
						Object object = variables.get(busField.toUpperCase());
						if(object == null){
							object = variables.get(busField.toLowerCase());
						}
						if(object == null){
							System.out.println("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}else{
							whereCondition = object.toString();
						}
					} else if (expressArray.length == 5) {
						// 带有自定义业务(业务信息的表所关联的字段) 以下两种都是为了防错 
						busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						tablePart = expressArray[2];
						fieldPart = expressArray[3];
						busField = expressArray[1];
						
						Object object = variables.get(busField.toUpperCase());
						if(object == null){
							object = variables.get(busField.toLowerCase());
						}
						if(object == null){
							System.out.println("业务数据没有传入业务表("+busTableName+")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}else{
							whereCondition = object.toString();
						}
					}
					String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
					String fieldName = fieldPart;
					String bpmnFiledValueByTicketId = "";
					// The where value is the ticket id for the 3-piece form and the business-field
					// value for the 4- and 5-piece forms.
					bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
					if (expressArray.length == 3) {
						// The stored key rebuilds the identifier written in the expression, so
						// JUEL resolves it to the fetched value.
						variables.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
						if(piId!=null) {
							runtimeService.setVariable(piId, tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
						}
					} else {
						if (expressArray.length == 5) {
							variables.put(busTableName + "H___Q" + busField+ "H___Q" + tableName + "H___Q" + fieldName+ "H___Q", bpmnFiledValueByTicketId);
							if(piId!=null) {
								runtimeService.setVariable(piId, busTableName + "H___Q" + busField+ "H___Q" + tableName + "H___Q" + fieldName+ "H___Q", bpmnFiledValueByTicketId);
							}
						} else {
							variables.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
							if(piId!=null) {
								runtimeService.setVariable(piId, busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
							}
						}
					}
				}
			}
		}

		// 在输入条件表达式中进行参数赋值
		ValueExpression valueExpression = null;
		// Every map entry becomes a context variable, with null turned into "" so it has a type.
		// Plain business keys are also registered in lower and upper case, so "Amount" matches
		// amount and AMOUNT; H___Q keys and bpmnTransitionId keep only their exact name.
		Iterator<String> iterator = variables.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Object obj = variables.get(key);
			if(null == obj){
				obj = "";
			}
			context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
			// 普通业务变量同时以小写、大写形式注册
			if (!key.contains("H___Q")&&!"bpmnTransitionId".equals(key)) {
				if(!key.toLowerCase().equals(key)){
					context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
				}
				if(!key.toUpperCase().equals(key)){
					context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
				}
			}
		}
		// Parses the full condition text with the result coerced to boolean.
		valueExpression = factory.createValueExpression(context, conditionText, boolean.class);
		
		if(flag){
			return false;
		}
		boolean result = false;
		try {
			// Evaluation errors, such as an unknown identifier, are printed and count as false, so
			// the caller falls back to its default flow.
			result = (Boolean) valueExpression.getValue(context);	
		} catch (Exception exception) {
			String message = exception.getMessage();
			System.out.println("已获取线ID较小的流转线,对于表达式:" + conditionText.toString() + "," + message);
		}
		return result;
	}
	
	/**
	 * @param userId
	 * @param lineId
	 * @param sequenceIdentityByPdIdList
	 * @return 该连线无权限限制或用户满足限制时为true
	 */
	private boolean verifySequenceIdentityLink(String userId, String lineId, List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList) {
		// True when no link has this line id. Otherwise true if a link names the user directly,
		// else if the user belongs to any linked group according to a membership count. Example:
		// links for line L naming user u1 and group g1: u1 passes at once, u2 passes only as a
		// member of g1.
		boolean result = true;
		String groupIdInStr = "";
		for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : sequenceIdentityByPdIdList) {
			if (!lineId.equals(bpmnSequenceIdentityLink.getSequenceKey())) {
				continue;
			} else {
				result = false;
				if (userId!=null && userId.equals(bpmnSequenceIdentityLink.getUserId())) {
					result = true;
					break;
				} else {
					if (bpmnSequenceIdentityLink.getGroupId() != null) {
						groupIdInStr += "'" + bpmnSequenceIdentityLink.getGroupId() + "',";
					}
				}
			}
		}
		if (!result && !"".equals(groupIdInStr)) {
			String groupIdIn = groupIdInStr.substring(0,groupIdInStr.length()-1);
			// Group ids are joined as a quoted IN list with the trailing comma removed; the native
			// user query is used only for its count.
			String sql = "SELECT count(idm.user_id_) FROM ACT_ID_MEMBERSHIP IDM WHERE IDM.GROUP_ID_ IN ("+groupIdIn+") AND IDM.USER_ID_ = '"+userId+"'";
			NativeUserQuery nativeUserQuery = processEngine.getIdentityService().createNativeUserQuery().parameter("sql", sql);
			long count = nativeUserQuery.count();
			if(count>0){
				result = true;
			}
		}
		return result;
	}

}
