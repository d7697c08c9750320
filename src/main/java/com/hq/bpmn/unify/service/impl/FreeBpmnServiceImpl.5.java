package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FreeBpmnServiceImpl implements FreeBpmnService {
	@Autowired
	private ProcessEngine processEngine;
	@Autowired
	private UnifyService unifyService;
	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;
	
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;
	
	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
	
	/**
	 * For each comma-separated ticket, finds the running instance whose business key is that
	 * ticket, picks a node to send it back to, jumps there and sets the candidates of the new
	 * task. A result entry is collected for each ticket.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType,
			String ticketIds,String variable) {
		
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()) {
			return pr;
		}
		boolean isReturn = false;
		String message = "";
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		// Ids are split on commas only, with no trimming, so a space in the list becomes part of
		// the business key.
		String[] tickets = ticketIds.split(",");
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		ActivitiHelper activitiHelper = new ActivitiHelper();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		// The helper's filtering must leave exactly one definition, because singleResult below
		// fails when there is more than one.
		if (processDefinitionQueryByCategory.count() < 1l) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl
				.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		// Built once and reused for every ticket. Each processInstanceBusinessKey call replaces
		// the key from the previous iteration.
		ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery()
				.processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
		// Caches the toBeReturned flag under "taskKey_processDefinitionId", so the DAO is queried
		// once per node and definition for the whole batch.
		Map<String, Boolean> tempMap = new HashMap<String, Boolean>();
		ProcessInstance pi = null;
		ProcessDefinitionEntity pde = null;
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
		BpmnBatchCompleteResult bpmnBatchCompleteResult = null;
		for (String ticketId : tickets) {
			bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
			pi = piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
			if (pi != null) {
				if (pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
					pde = pdeOfEnabledOrLatestVersion;
				} else {
					// Holds only the last older definition loaded. It is reloaded only when a
					// ticket's instance runs on a different one.
					if ((pdeOfDisableAndOldVersion == null)
							|| (pdeOfDisableAndOldVersion != null) && (!pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))) {
						pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl
								.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					}
					pde = pdeOfDisableAndOldVersion;
				}
				String historyTaskAssignee = "";
				boolean candidateGroup = false;
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);
				String currentTaskType = (String) taskService.getVariable(currentTask.getId(), "task_type_001");
				ActivityImpl currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
				ActivityImpl historyTaskActivityImpl = null;
				List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
				List<HistoricTaskInstance> historyTaskList;
				String assignee = "";
				// With type "8", the target is the node of the most recently finished task. With
				// any other type, the target is a predecessor of the current node, and only when
				// the current node is flagged toBeReturned.
				if ("8".equals(currentTaskType)) {
					historyTaskList = historyService.createHistoricTaskInstanceQuery()
							.processInstanceId(pi.getProcessInstanceId()).finished()
							.orderByHistoricTaskInstanceEndTime().desc().list();
					historyTaskActivityImpl = pde.findActivity(historyTaskList.get(0).getTaskDefinitionKey());
					List<PvmTransition> incomingTransitions2 = historyTaskActivityImpl.getIncomingTransitions();
					int i = 0;
					int lengthi = historyTaskList.size();
					// look for the previous assignee, then resolve the candidates of the target node
					while (true) {
						// Scans finished tasks newest first, skipping ones not "completed". The
						// first one whose node feeds into the target node supplies
						// prevHiTaskUserId. When the scan runs out, or a match is found, execution
						// falls through to candidate resolution.
						if (i < lengthi) {
							if(!"completed".equals(historyTaskList.get(i).getDeleteReason())){
								i ++;
								continue;
							}
							int lengthj = incomingTransitions2.size();
							for (int j = 0; j < lengthj; j++) {
								if (historyTaskList.get(i).getTaskDefinitionKey()
										.equals(incomingTransitions2.get(j).getSource().getId())) {
									assignee = historyTaskList.get(i).getAssignee();
									break;
								}
							}
							// A matching task with no assignee yields null here, not "", so it
							// also ends the scan.
							if ("".equals(assignee)) {
								i ++;
								continue;
							} else {
								bpmnBatchCompleteResult.setPrevHiTaskUserId(assignee);
							}
						}
						TaskDefinition td = (TaskDefinition) historyTaskActivityImpl.getProperty("taskDefinition");
						Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
						// Candidate groups take precedence. Their expression texts are joined with
						// commas, and candidateGroup stops candidate users from being added later.
						if (candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0) {
							
							List<String> groupIdList = (List<String>)CollectionUtils.collect(candidateGroupIdExpressions, new Transformer(){
				                    public Object transform(Object arg0) {
				                    	Expression g = (Expression)arg0;
				                        return g.getExpressionText();
				                    }
				            });
							for (String string : groupIdList) {
								historyTaskAssignee += string + ",";
							}
							historyTaskAssignee = historyTaskAssignee.substring(0, historyTaskAssignee.length() - 1);
							candidateGroup = true;
							break;
						} 
						// Without candidate groups, candidates come from the node's extension
						// record through the processor service. They are joined with commas.
						BpmnTaskExtend bpmnTaskExtend2 = new BpmnTaskExtend();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("processDefinitionId", currentTask.getProcessDefinitionId());
						map.put("taskKey", historyTaskActivityImpl.getId());
						bpmnTaskExtend2 = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
						List<String> userList = candidateUsersService
								.getNodeProcessor(bpmnTaskExtend2.getProcessor(), bpmnTaskExtend2.getProcessorExpression(),
										null, currentTask.getId(), null, historyTaskActivityImpl.getId(), userId);
						if(userList !=null && userList.size() > 0){
							for (String string : userList) {
								historyTaskAssignee += string + ",";
							}
							historyTaskAssignee = historyTaskAssignee.substring(0, historyTaskAssignee.length() - 1);
						}
						break;
					}
				} else {
					String historyTaskDefinitionKey = "";
					historyTaskList = historyService.createHistoricTaskInstanceQuery()
							.processInstanceId(pi.getProcessInstanceId()).taskDeleteReason("completed")
							.orderByHistoricTaskInstanceEndTime().desc().list();
					for (HistoricTaskInstance historicTaskInstance : historyTaskList) {
						if (historyTaskActivityImpl == null) {
							for (PvmTransition pvmTransition : incomingTransitions) {
								if (pvmTransition.getSource().getId()
										.equals(historicTaskInstance.getTaskDefinitionKey())) {
									// The flag checked belongs to the current node, not to the
									// predecessor found in history.
									historyTaskDefinitionKey = currentTask.getTaskDefinitionKey();
									boolean toReturned = false;
									if (!tempMap.containsKey(historyTaskDefinitionKey + "_" +pi.getProcessDefinitionId())) {
										bpmnTaskExtend.setProcessDefinitionId(pi.getProcessDefinitionId());
										bpmnTaskExtend.setTaskKey(historyTaskDefinitionKey);
										// The DAO result replaces the shared probe object, so
										// later lookups set their keys on that returned object.
										bpmnTaskExtend = bpmnTaskExtendDao
												.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
										tempMap.put(historyTaskDefinitionKey + "_" +pi.getProcessDefinitionId(), bpmnTaskExtend.isToBeReturned());
										if (bpmnTaskExtend.isToBeReturned()) {
											toReturned = true;
										}
									}else if(tempMap.get(historyTaskDefinitionKey + "_" +pi.getProcessDefinitionId())){
										toReturned = true;
									}
									if (toReturned) {
										// The first predecessor found becomes the target, and its
										// assignee becomes the return candidate. Later history
										// entries then only look for whoever preceded the target.
										historyTaskActivityImpl = pde
												.findActivity(historicTaskInstance.getTaskDefinitionKey());
										historyTaskAssignee = historicTaskInstance.getAssignee();
										break;
									}
								} 
							}
						} else {
							List<PvmTransition> incomingTransitions2 = historyTaskActivityImpl.getIncomingTransitions();
							for (PvmTransition pvmTransition : incomingTransitions2) {
								if (pvmTransition.getSource().getId()
										.equals(historicTaskInstance.getTaskDefinitionKey())) {
									assignee = historicTaskInstance.getAssignee();
									break;
								}
							}
							if (!"".equals(assignee)) {
								bpmnBatchCompleteResult.setPrevHiTaskUserId(assignee);
								break;
							}

						}
					}

				}

				if (historyTaskActivityImpl != null) {
					Map<String, Object> var = new HashMap<String, Object>();
					unifyService.queryBpmnParam(variable, var);
					// The return marker is visible while the jump runs and is removed from the new
					// task right after.
					var.put("bpmnToBeReturnVariable", true);
					unifyService.executionPreAction(var, taskService, userId, currentTask.getProcessInstanceId(),currentTask.getId());
					taskService.setVariables(currentTask.getId(), var);
					// The operator becomes the assignee before the jump. The historic record is
					// then rewritten with the operator and the current time as end time.
					taskService.setAssignee(currentTask.getId(), userId);
					// The jump runs through the engine's command executor so it executes inside a
					// command context. This requires the TaskServiceImpl cast.
					CommandExecutor cmdExecutor = ((TaskServiceImpl) taskService).getCommandExecutor();
					cmdExecutor.execute(new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, var,
							currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_BE_RETURNED));
					Map<String, Object> mapTemp = new HashMap<String, Object>();
					mapTemp.put("taskId", currentTask.getId());
					mapTemp.put("assignee", userId);
					mapTemp.put("endTime", new Date());
					bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(mapTemp);
					// The new task is found by the same execution and the target node's key.
					Task currentReturnTask = taskService.createTaskQuery()
							.processInstanceId(currentTask.getProcessInstanceId())
							.executionId(currentTask.getExecutionId())
							.taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);
					if(currentReturnTask != null){
						taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
						bpmnBatchCompleteResult.setTicketId(ticketId);
						bpmnBatchCompleteResult.setSuccess(true);
						bpmnBatchCompleteResult.setTaskKey(currentReturnTask.getTaskDefinitionKey());
						bpmnBatchCompleteResult.setTaskName(currentReturnTask.getName());
						bpmnBatchCompleteResult.setDescription(currentReturnTask.getDescription());
						resultList.add(bpmnBatchCompleteResult);
					}
					var = new HashMap<String, Object>();
					// The returned task gets type "3" as a local variable.
					var.put("task_type_001", "3");
					taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
					taskService.setVariablesLocal(currentReturnTask.getId(), var);
					// A single user is added through the API and the task's candidate groups are
					// deleted. A comma-separated list goes through the batch insert instead. In
					// the candidate-group case, neither path adds users.
					if (!"".equals(historyTaskAssignee) && !historyTaskAssignee.contains(",")) {
						if (!candidateGroup) {
							taskService.addCandidateUser(currentReturnTask.getId(), historyTaskAssignee);
							bpmnActRuIdentityLinkDao.deleteCandidateGroupByTaskId(currentReturnTask.getId());
						}

					} else {
						if (!candidateGroup) {
							List<String> userList = new ArrayList<String>();
							List<String> currentTaskIdsList = new ArrayList<String>();
							String[] split = historyTaskAssignee.split(",");
							userList = Arrays.asList(split);
							currentTaskIdsList.add(currentReturnTask.getId());
							addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
							
						}
					}
				} else {
					isReturn = true;
					message = "无退回的目标节点！";
				}
			} else {
				isReturn = true;
				message = "该单据无运行时流程实例！";
			}
			// Blank ticket ids produce no failure entry.
			if (isReturn && ticketId != null && !"".equals(ticketId)) {
				bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00016");
				bpmnBatchCompleteResult.setMessage(message);
				resultList.add(bpmnBatchCompleteResult);
			}

		}
		pr.setResult(resultList);
		// The overall result is success even when individual tickets failed. Per-ticket outcome is
		// in each entry.
		pr.setSuccess(true);
		return pr;
	}
	/***
	 * 为当前任务批量添加候选人
	 * @param userList
	 * @param currentTaskIdsList
	 */
	private void addCandidateUserToCurrentTaks(List<String> userList, List<String> currentTaskIdsList){
		// One row is inserted for each task and user pair. Above 2000 pairs, the tasks are split
		// into chunks of 2000 / userCount. Example: 3 users and 1000 tasks give 3000 pairs, so
		// chunks hold up to 666 tasks, and each insert stays at or below 1998 rows. A null or
		// empty user list inserts nothing.
		int constantScope = 2000;//页面批量操作的最大范围
		if(userList != null && userList.size() > 0){
			int userListSize = userList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();
			Map<String, List<String>> taskIdsMap = new HashMap<String,List<String>>();
			if(currentTaskIdsListSize * userListSize > constantScope){//分割成多个列表
				
				List<List<String>> targetList = new ArrayList<List<String>>();
				//每次生成多少个数据
				int section = (constantScope / userListSize);
				setCollectionCapacity(section,currentTaskIdsList, targetList);
				for(List<String> string : targetList){
					taskIdsMap = new HashMap<String,List<String>>();
					taskIdsMap.put("taskIds", string);
					taskIdsMap.put("userIds", userList);
					//执行插入操作
					bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
				}
			}else {
				taskIdsMap.put("taskIds", currentTaskIdsList);
				taskIdsMap.put("userIds", userList);
				bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
			}
		}
	}
	


	/**
	 * Starts an instance with the ticket id as business key. The authenticated user is set on the
	 * current thread, so the engine records it as the starter.
	 */
	public ProcessResult<String> startOneStepCompleteProcess(BpmnExecutionInfo bpmnExecutionInfo,
			String processDefinitionId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		Map<String, Object> param = queryStartBpmnParam(bpmnExecutionInfo);
		IdentityService identityService = processEngine.getIdentityService();
		identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
		ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId,
				bpmnExecutionInfo.getTicketId(), param);
		if (processInstance != null) {
			pr.setMessage("流程实例发布成功");
			pr.setSuccess(true);
		} else {
			pr.setCode("BPM_00010");
			pr.setMessage("流程实例发布失败");
			pr.setSuccess(false);
		}
		return pr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.hq.bpmn.unify.service.FreeBpmnService#runOneStepCompleteProcess(com.hq.bpmn.processinstance.bean.
	 * BpmnExecutionInfo, com.hq.bpmn.processinstance.bean.BpmnProcess)
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> runOneStepCompleteProcess(BpmnExecutionInfo bpmnExecutionInfo,
			BpmnProcess bpmnProcess) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// Type 1 first starts a new instance, whose result is ignored, and then completes it in
		// one step. Other types only complete an existing instance.
		if (bpmnProcess.getType() == 1) {
			startOneStepCompleteProcess(bpmnExecutionInfo, bpmnProcess.getProcessDefinitionId());
			pr = executeOneStepCompleteProcess(bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo.getTicketId());
		} else {
			pr = executeOneStepCompleteProcess(bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo.getTicketId());
		}
		return pr;
	}

}
