package com.hq.bpmn.processinstance.service.impl;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import java.util.List;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程实例
 * 
 */
@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;
	
	/**
	 * 根据节点配置，添加接收、退回、自由流转按钮
	 * @param bpmnProcessList
	 * @param bpmnTaskExtend
	 * @param userId
	 * @param task
	 * @param processDefinitionEntity
	 * @param taskService
	 * @return 是否需要接收
	 */
	private boolean queryReceiveAndReturnedTransition(List<BpmnProcess> bpmnProcessList, BpmnTaskExtend bpmnTaskExtend, String userId, Task task, ReadOnlyProcessDefinition processDefinitionEntity,
			TaskService taskService) {
		boolean isNeedReceived = false;
		if (bpmnTaskExtend != null && bpmnTaskExtend.isToBeReceived()) {
			// 节点配置了接收
			List<Task> list = taskService.createTaskQuery().taskId(task.getId()).taskAssignee(userId).list();
			if (list == null || list.size() < 1) {
				// 任务未被接收，增加接收按钮
				isNeedReceived = true;
				BpmnProcess bpmnProcess = new BpmnProcess();
				bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
				bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
				bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
				bpmnProcess.setTaskId(task.getId());
				bpmnProcess.setId("bpmnToBeReceived");
				bpmnProcess.setName("\u63a5\u6536");
				bpmnProcess.setType(6);
				bpmnProcessList.add(bpmnProcess);
			}
		}
		
		// 回退按钮(根据配置显示退回按钮)
		if (bpmnTaskExtend != null && bpmnTaskExtend.isToBeReturned()) {
			// The first task of a sub-flow never gets a return button.
			if (!isToBeSubReturnedByTask(task)) {
				BpmnProcess bpmnProcess = new BpmnProcess();
				String bpmnProcessId = "bpmnToBeReturned";
				bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
				bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
				bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
				bpmnProcess.setTaskId(task.getId());
				
				HistoryService historyService = processEngine.getHistoryService();
				if (bpmnTaskExtend.isToBeFreedomNode()) {
					List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).finished()
							.orderByHistoricTaskInstanceStartTime().desc().list();
					for (HistoricTaskInstance historicTaskInstance : hiTaskList) {
						// History is newest-start first, so the first earlier completion of this
						// node by a different user switches the id. Completions by the same user,
						// or with no assignee, do not stop the scan.
						if (historicTaskInstance.getTaskDefinitionKey().equals(task.getTaskDefinitionKey())
								&& JumpTaskCmd.EVENTNAME_COMPLETE.equals(historicTaskInstance.getDeleteReason()) && historicTaskInstance.getAssignee() != null) {
							if (!userId.equals(historicTaskInstance.getAssignee())) {
								bpmnProcessId = "bpmnFreedomNodeToBeReturned";
								break;
							}
						}
					}
				}
				bpmnProcess.setId(bpmnProcessId);
				bpmnProcess.setName("\u9000\u56de");
				bpmnProcess.setType(7);
				HistoricProcessInstance hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).singleResult();
				
				String startUserId = hiPi.getStartUserId();
				boolean isNotShowReturnButton = false;
				// The inner break leaves only the transition loop, so every finished task is
				// checked. The flag ends true if any of them is "startevent_userTask" and that
				// node feeds this one directly, which hides the return button for processes
				// started by "hqWorkFlowAdmin01".
				if ("hqWorkFlowAdmin01".equals(startUserId) && "bpmnToBeReturned".equals(bpmnProcessId)) {
					PvmActivity currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
					List<PvmTransition> incomingTransitions = currentActivity.getIncomingTransitions();
					List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).finished().orderByHistoricTaskInstanceStartTime()
							.desc().list();
					for (HistoricTaskInstance historicTaskInstance : hiTaskList) {
						for (PvmTransition pvmTransition : incomingTransitions) {
							PvmActivity source = pvmTransition.getSource();
							if (historicTaskInstance.getTaskDefinitionKey().equals(source.getId())) {
								if ("startevent_userTask".equals(source.getId())) {
									isNotShowReturnButton = true;
								}
								break;
							}
						}
						
					}
				}
				if (!isNotShowReturnButton) {
					bpmnProcessList.add(bpmnProcess);
				}
			}
		}
		
		// 自由流转
		if (bpmnTaskExtend != null && bpmnTaskExtend.isToBeFreedomNode()) {
			BpmnProcess bpmnProcess = new BpmnProcess();
			bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
			bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
			bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
			bpmnProcess.setTaskId(task.getId());
			bpmnProcess.setId("bpmnToBeFreedomNode");
			bpmnProcess.setName("\u81ea\u7531\u6d41\u8f6c");
			bpmnProcess.setType(12);
			bpmnProcessList.add(bpmnProcess);
		}
		
		// Reports only whether a receive button was added. The return and freedom buttons do not
		// affect the result.
		return isNeedReceived;
	}
	
	/**
	 * 
	 * @Title: isToBeSubReturnedByTask
	 * @Description: 如果为子流程任务，并且是第一个节点的话，不显示子流程退回按钮
	 * @param task
	 * @return
	 * boolean
	 */
	private boolean isToBeSubReturnedByTask(Task task) {
		// Adds return, receive and freedom buttons as configured for the task's node. A null
		// configuration adds nothing and returns false.
		boolean flag = false;
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(task.getProcessDefinitionId());
		ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
		// 判断当前节点的进入连线是否来自开始节点，且任务不在主流程的执行上
		List<PvmTransition> pvmTransitions = (List<PvmTransition>) currentActivity.getIncomingTransitions();
		for (PvmTransition pvm : pvmTransitions) {
			// An execution id that differs from the instance id means the task runs on a child
			// execution. Together with an incoming transition from a "startevent..." node, this
			// marks the first task of a sub-flow.
			if (pvm.getSource().getId().startsWith("startevent") && !task.getExecutionId().equals(task.getProcessInstanceId())) {
				// 说明此节点为子流程的第一个任务，不显示退回
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * 删除节点
	 * @param task
	 * @param bpmnProcessList
	 */
	private void showDeleteTransition(Task task, List<BpmnProcess> bpmnProcessList) {
		// 此任务是否为发起人任务
		if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {
			BpmnProcess bpmnProcess = new BpmnProcess();
			bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
			bpmnProcess.setProcessDefinitionKey(task.getTaskDefinitionKey());
			bpmnProcess.setProcessDefinitionId(task.getTaskDefinitionKey());
			bpmnProcess.setTaskId(task.getId());
			bpmnProcess.setId("bpmnToDelete");
			bpmnProcess.setName("\u5220\u9664");
			bpmnProcess.setType(10);
			bpmnProcessList.add(bpmnProcess);
		}
	}
	
	private boolean findSubProcessTaskHasExecuted(List<Task> tasks) {
		for (Task task : tasks) {
			// 当前任务所在执行上是否已有完成的历史任务，且该执行为子执行
			List<HistoricTaskInstance> hisTaskList = processEngine.getHistoryService().createHistoricTaskInstanceQuery().executionId(task.getExecutionId()).finished().list();
			// Returns true on the first task whose execution already has finished history and has
			// a parent execution. An empty task list returns false.
			if (hisTaskList != null && hisTaskList.size() > 0) {
				Execution execution = processEngine.getRuntimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
				if (execution != null && execution.getParentId() != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 撤销按钮（如果允许撤销的话）
	 * @param bpmnProcessList
	 * @param processInstanceId
	 * @param processDefinitionEntity
	 * @param tasks
	 * @param userId
	 */
	private void queryRevokeTransition(List<BpmnProcess> bpmnProcessList, String processInstanceId, ReadOnlyProcessDefinition processDefinitionEntity, List<Task> tasks, String userId) {
		// 只有启动状态，任务未被其他人处理的情况下，发起人才可以进行流程撤销,而且为最后一个请求的节点，才可以撤销
		ProcessInstance singleResult = processEngine.getRuntimeService().createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
		// While the instance is suspended, revoke is never offered. Only the configured custom
		// buttons for the first task's node are added.
		if (!singleResult.isSuspended()) {
			// 流程未挂起，可以进行发起人撤回
			if (tasks != null && tasks.size() > 0 && bpmnProcessList.size() < 1) {
				// 说明是第一个用户节点、防止因为退回，产生流程撤销的按钮	
				Task task = tasks.get(0);
				BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
				String processDefinitionId = processDefinitionEntity.getProcessDefinition().getId();
				String processDefinitionKey = processDefinitionEntity.getProcessDefinition().getKey();
				bpmnTaskExtend.setProcessDefinitionId(processDefinitionId);
				bpmnTaskExtend.setTaskKey(task.getTaskDefinitionKey());
				// When no configuration row exists for the first task's node, no revoke or custom
				// button is added.
				bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
				if (bpmnTaskExtend != null) {
					// 节点未配置接收，或者任务尚未被接收
					if (!bpmnTaskExtend.isToBeReceived() || (task.getAssignee() == null || "".equals(task.getAssignee()))) {
						// 这边是历史任务获取
						HistoryService historyService = processEngine.getHistoryService();
						List<HistoricTaskInstance> hisTaskInsList = historyService.createHistoricTaskInstanceQuery()
								.processDefinitionId(processDefinitionId)
								.processInstanceId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
						
						BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
						String nodeId = "";
						for(HistoricTaskInstance hiTask : hisTaskInsList ){
							// Finds the most recently ended finished task that ran on the root
							// execution, where the execution id equals the instance id. Its node
							// key selects which button list is read below.
							if(hiTask.getProcessInstanceId().equals(hiTask.getExecutionId())){
								nodeId = hiTask.getTaskDefinitionKey();
								break;
							}
						}
						bpmnTaskButtonExtend.setTaskKey(nodeId);
						bpmnTaskButtonExtend.setProcDefId(task.getProcessDefinitionId());
						
						// 查询此节点按钮列表
						List<BpmnTaskButtonExtend> list = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);
						for(BpmnTaskButtonExtend bpmnTaskButtonExtend2 :list){
							// Only the "hqbpmn_revokesubprocess" entry of the node's button list
							// becomes a button.
							if("hqbpmn_revokesubprocess".equals(bpmnTaskButtonExtend2.getButtonKey())){
								BpmnProcess bpmnProcessCustomButton = new BpmnProcess();
								bpmnProcessCustomButton.setName(bpmnTaskButtonExtend2.getButtonName());
								bpmnProcessCustomButton.setId(bpmnTaskButtonExtend2.getButtonKey());
								bpmnProcessCustomButton.setType(5);
								bpmnProcessCustomButton.setProcessInstanceId(task.getProcessInstanceId());
								bpmnProcessCustomButton.setProcessDefinitionKey(processDefinitionKey);
								bpmnProcessList.add(bpmnProcessCustomButton);
							}
						}
						
						// Ordered by end time descending, so index 0 is the task that finished
						// last.
						if (hisTaskInsList != null && hisTaskInsList.size() >= 1) {
							// 根据最近完成的历史任务查看此任务配置撤销有没有勾选
							HistoricTaskInstance hiTaskIns = hisTaskInsList.get(0);
							if (hiTaskIns != null) {
								// 获取此节点配置的信息
								bpmnTaskExtend = new BpmnTaskExtend();
								bpmnTaskExtend.setProcessDefinitionId(processDefinitionId);
								// Configuration for the start user task is stored under the key
								// "startevent", not under the task key.
								if ("startevent_userTask".equals(hiTaskIns.getTaskDefinitionKey())) {
									bpmnTaskExtend.setTaskKey("startevent");
								} else {
									bpmnTaskExtend.setTaskKey(hiTaskIns.getTaskDefinitionKey());
								}
								// 查询配置信息看此历史节点有没有配置撤销的按钮
								bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
								
								// The && binds tighter than ||, so there are two ways in. Either
								// the node allows revoke, its last task ended with "completed" and
								// this user was the assignee, or the node allows revoke, is a
								// freedom node and this user was the assignee, whatever the delete
								// reason.
								if (bpmnTaskExtend != null && (bpmnTaskExtend.isToBeRevoked() && "completed".equals(hiTaskIns.getDeleteReason()) && userId.equals(hiTaskIns.getAssignee())
										|| bpmnTaskExtend.isToBeRevoked() && bpmnTaskExtend.isToBeFreedomNode() && userId.equals(hiTaskIns.getAssignee()))) {
									// 上一个（历史任务记录）节点配置了撤销按钮
									HistoricTaskInstance historicTaskInstance = hisTaskInsList.get(0);
									String hisTaskKey = historicTaskInstance.getTaskDefinitionKey();
									if (historicTaskInstance != null && historicTaskInstance.getTaskDefinitionKey().equals(hisTaskKey)) {
										//第二个任务是否为子流程节点
										boolean nextNode_isSubprocess = false;
										RuntimeService runtimeService = processEngine.getRuntimeService();
										
										RepositoryServiceImpl rs = (RepositoryServiceImpl) processEngine.getRepositoryService();
										ProcessDefinitionEntity def = (ProcessDefinitionEntity) rs.getDeployedProcessDefinition(task.getProcessDefinitionId());
										List<ActivityImpl> activityList = def.getActivities();
										String excId = task.getExecutionId();
										ExecutionEntity execution = (ExecutionEntity) runtimeService.createExecutionQuery().executionId(excId).singleResult();
										String activitiId = execution.getActivityId();
										for(ActivityImpl activityImpl : activityList){
											String id = activityImpl.getId();
											if (activitiId.equals(id)) {
												List<PvmTransition> outTransitions = activityImpl.getOutgoingTransitions();
												for(PvmTransition tr: outTransitions){
													PvmActivity ac = tr.getDestination();
													//获取节点属性名称
													if("subProcess".equals(ac.getProperty("name"))){
														nextNode_isSubprocess = true;
														break;
													}
												}
												break;
											}
										}
										
										// Revoke is not offered when a task has already finished
										// on a child execution and the current activity leads
										// directly into a node whose name property is
										// "subProcess".
										if (findSubProcessTaskHasExecuted(tasks) && nextNode_isSubprocess) {
											return;
										} else {
											// Revoke continues only if the first task is
											// unassigned and isSubLastTaskByTask allows it. Even
											// then, any assigned task among the parallel tasks
											// ends the method without a button.
											if (task.getAssignee() == null && !isSubLastTaskByTask(task, hiTaskIns)) {
												// 再次查询，是否存在并行拆分的情况
												for (Task task1 : tasks) {
													if (task1.getAssignee() != null) {
														// 如果下面并行分支，有一个分支已经处理了流程的话，不显示流程撤销
														return;
													}
												}
											} else {
												return;
											}
										}
										// 上一节点没有被处理，显示撤销
										BpmnProcess bpmnProcess = new BpmnProcess();
										String bpmnProcessId = "bpmnToRevoked";
										// The same freedom-node condition as the second branch of
										// the check above picks the freedom-node variant of the
										// revoke id.
										if (bpmnTaskExtend.isToBeRevoked() && bpmnTaskExtend.isToBeFreedomNode() && userId.equals(hiTaskIns.getAssignee())) {
											bpmnProcessId = "bpmnFreedomNodeToRevoked";
										}
										bpmnProcess.setProcessInstanceId(processInstanceId);
										bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
										bpmnProcess.setProcessDefinitionId(processDefinitionId);
										bpmnProcess.setTaskId(task.getId());
										bpmnProcess.setId(bpmnProcessId);
										bpmnProcess.setName("\u64a4\u9500");
										bpmnProcess.setType(8);
										bpmnProcessList.add(bpmnProcess);
									}
								}
							}
						}
					}
				}
			}
		} else {
			// 流程挂起了，流程又有任务，重新启用流程按钮即可
			if (tasks != null && tasks.size() > 0 && bpmnProcessList.size() < 1) {
				Task task = tasks.get(0);
				BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
				String processDefinitionId = processDefinitionEntity.getProcessDefinition().getId();
				String processDefinitionKey = processDefinitionEntity.getProcessDefinition().getKey();
				bpmnTaskExtend.setProcessDefinitionId(processDefinitionId);
				bpmnTaskExtend.setTaskKey(task.getTaskDefinitionKey());
				bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
				if (bpmnTaskExtend != null) {
					// 节点配置了取消去审或撤销发送的自定义按钮时添加对应按钮
					if (bpmnTaskExtend.getCustomButton() != null
							&& (bpmnTaskExtend.getCustomButton().contains("hqbpmn_cancelPretendFinishPd")
							|| bpmnTaskExtend.getCustomButton().contains("hqbpmn_revokeSendOrg"))) {
						String customButtonStrs = bpmnTaskExtend.getCustomButton();
						// 逗号分隔的自定义按钮
						String[] customButtonArrs = customButtonStrs.split(",");
						// The contains check above matches substrings, but only exact
						// comma-separated tokens produce a button.
						for (String customButtonId : customButtonArrs) {
							// 查询拥有的自定义按钮
							if ("hqbpmn_cancelPretendFinishPd".equals(customButtonId)
								|| "hqbpmn_revokeSendOrg".equals(customButtonId)) {
								BpmnProcess bpmnProcess = new BpmnProcess();
								BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
								bpmnTaskButtonExtend.setButtonKey(customButtonId);
								bpmnTaskButtonExtend.setProcDefId(processDefinitionEntity.getId());
								bpmnTaskButtonExtend.setTaskKey(task.getTaskDefinitionKey());
								BpmnTaskButtonExtend selectBpmnTaskButtonExtendByButtonKey = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
								String buttonName = selectBpmnTaskButtonExtendByButtonKey.getButtonName();
								bpmnProcess.setProcessInstanceId(processInstanceId);
								bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
								bpmnProcess.setProcessDefinitionId(processDefinitionId);
								bpmnProcess.setId(customButtonId);
								bpmnProcess.setType(5);
								bpmnProcess.setName(buttonName);
								bpmnProcessList.add(bpmnProcess);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 是否为子流程结束后，最后一个流程的结束节点
	 * @param task
	 * @param hiTaskIns
	 * @return
	 */
	public boolean isSubLastTaskByTask(Task task, HistoricTaskInstance hiTaskIns) {
		// 默认返回false,说明可以做撤销
		boolean flag = false;
		// 任务在主流程的执行上
		if (task.getExecutionId().equals(task.getProcessInstanceId())) {
			// 默认可以撤回
			return flag;
		}
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(task.getProcessDefinitionId());
		List<Task> list = processEngine.getTaskService().createTaskQuery().processInstanceId(task.getProcessInstanceId()).list();
		if (list != null && list.size() > 0) {
			// 获取此历史节点的出口流程
			ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity.findActivity(hiTaskIns.getTaskDefinitionKey());
			List<PvmTransition> pvmTransitions = (List<PvmTransition>) currentActivity.getOutgoingTransitions();
			for (PvmTransition pvm : pvmTransitions) {
				PvmActivity destination = pvm.getDestination();
				// The history node leads straight to an end event. The first active task of the
				// instance sits on the root execution, so revoke is blocked.
				if (destination.getId().startsWith("endevent")) {
					if (list.get(0).getExecutionId().equals(list.get(0).getProcessInstanceId())) {
						// 最后的子流程任务，此点不能撤销
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}
}
