package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// 统一接口自由流程定义相关服务实现类
@Service
public class FreeBpmnServiceImpl implements FreeBpmnService{
	
	//流程引擎
	@Autowired
	private ProcessEngine processEngine;
	
	@Autowired
	private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;

	@Autowired
	private UnifyService unifyService;

	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
	
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;
	
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;

	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;


    //按size将源集合拆分为多个子集合，只有一组时直接加入源集合
    private void setCollectionCapacity(int size,List<String> sourceCollection,List<List<String>> targetCollection){
    	// Ceiling division: 2500 items with size 1000 give 3 groups of 1000, 1000 and 500. An
    	// empty source gives 0 groups, and size 0 throws ArithmeticException.
    	int resultNo = (sourceCollection.size()%size==0?sourceCollection.size()/size:sourceCollection.size()/size+1);
        if(resultNo == 1){
        	// A single group is the source list itself, not a copy, so later changes to the source
        	// show in the target.
        	targetCollection.add(sourceCollection);
        }else{
        	for(int i=0;i<resultNo;i++){
	            List<String> collectionTemp = new ArrayList<String>();
	            for(int j=i*size; j< (i+1)*size;j++){
	            	collectionTemp.add(sourceCollection.get(j));
	                // Ends the last group at the final element when that group is shorter than
	                // size.
	                if(j == sourceCollection.size()-1){
	                    break;
	                }
	            }
	            targetCollection.add(collectionTemp);
	        }
        }
    }

	// 删除流程实例
	@Override
	public ProcessResult<String> deleteAllBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo){
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		HistoryService historyService = processEngine.getHistoryService();
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		HistoricProcessInstanceQuery hiProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService().createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstance processInstance = null;
		HistoricProcessInstance hiProcessInstance = null;
		// Each pass replaces the definition filter on the same query. The first definition with a
		// running instance for the ticket wins, and both its runtime and history records are
		// deleted.
		for(ProcessDefinition processDefinition : processDefinitionList){
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance!=null){
				runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
				historyService.deleteHistoricProcessInstance(processInstance.getProcessInstanceId());
				break;
			}
		}
		// When no instance is running, a finished instance found only in history is deleted
		// instead. If neither exists, BPM_00013 is returned.
		if(processInstance==null){
			for(ProcessDefinition processDefinition : processDefinitionList){
				hiProcessInstance = hiProcessInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
				if(hiProcessInstance!=null){
					historyService.deleteHistoricProcessInstance(hiProcessInstance.getId());
					break;
				}
			}
			if(hiProcessInstance==null){
				pr.setSuccess(false);
				pr.setMessage("删除流程实例失败：无对应流程实例");
				pr.setCode("BPM_00013");
				return pr;
			}
		}
		pr.setSuccess(true);
		return pr;
	}


	/**
	 * 按照业务主键批量撤销动态流程实例
	 * 
	 * @param userId
	 *            任务执行者
	 * @param bpmnType
	 *            流程类型
	 * @param ticketIds
	 *            业务主键集合，以逗号分隔
	 * @param variable
	 *            流程参数
	 * 返回的BpmnBatchCompleteResult对象集合：
	 * 撤销成功的数据success为true，包含ticketId、taskKey、taskName、description；
	 * 无撤销权限的数据success为false，code为BPM_00015，message为流程实例无撤销权限。
	 */
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_old(String userId,String bpmnType,String ticketIds,String variable){
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()){
			return pr;
		}
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		String[] tickets = ticketIds.split(",");
		
		// Starts with every ticket. Each revoked ticket is removed, and the ones left are reported
		// as BPM_00015 after all revoked entries.
		List<String> notRevokelist = new ArrayList<String>();
		for(String ticket : tickets){
			notRevokelist.add(ticket);
		}

		//根据流程类型，业务主键查询可撤销的任务
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("category", bpmnType);
		param.put("tickets", tickets);
		param.put("userId", userId);
		List<Map<String,Object>> list = bpmnInfomationDeskServiceDao.selectRevokeInfo(param);
		if(!list.isEmpty()){
			RepositoryService repositoryService =processEngine.getRepositoryService();
			for(Map<String,Object> m : list){
				
				String businessKey = (String)m.get("BUSINESSKEY");   //业务主键
				String taskDefKey = (String)m.get("TASKDEFKEY");    //上一个任务TaskDefinitionKey
				String taskId = (String)m.get("TASKID");  //当前任务id
				String procDefId = (String)m.get("PROCDEFID"); //流程定义id
				
				ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(procDefId);
				ActivityImpl destinationActivity = (ActivityImpl)processDefinitionEntity.findActivity(taskDefKey);
				TaskService taskService = processEngine.getTaskService();
				Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
				
				Map<String,Object> paramvar = new HashMap<String,Object>();
				//解析流程参数
				unifyService.queryBpmnParam(variable, paramvar);
				paramvar.put("bpmnToRevokedVariable", true);  //按钮类型标识（撤销）
				//预处理
				unifyService.executionPreAction(paramvar, taskService,userId, procDefId, taskId);
				taskService.setVariables(task.getId(), paramvar);
				taskService.setAssignee(task.getId(), userId);
				//跳转逻辑
				TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
				//当前节点
				ActivityImpl currentActivity=(ActivityImpl)processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
				CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
				commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(),destinationActivity,param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
				
				//更新历史任务的处理人和结束时间
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("taskId", task.getId());
				map.put("assignee", userId);
				map.put("endTime", new Date());
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				//查询撤销后到达的任务
				Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(taskDefKey).singleResult();
				
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				if(currentTask!=null){
					taskService.removeVariable(currentTask.getId(), "bpmnToRevokedVariable");
					bpmnBatchCompleteResult.setTicketId(businessKey);
					bpmnBatchCompleteResult.setSuccess(true);
					bpmnBatchCompleteResult.setTaskKey(currentTask.getTaskDefinitionKey());
					bpmnBatchCompleteResult.setTaskName(currentTask.getName());
					bpmnBatchCompleteResult.setDescription(currentTask.getDescription());
				}else{
					bpmnBatchCompleteResult.setTicketId(businessKey);
					bpmnBatchCompleteResult.setSuccess(true);
					bpmnBatchCompleteResult.setTaskKey(null);
					bpmnBatchCompleteResult.setTaskName(null);
					bpmnBatchCompleteResult.setDescription(null);
				}
				resultList.add(bpmnBatchCompleteResult);
				// remove deletes only the first occurrence, so a ticket listed twice still gets a
				// failure entry.
				notRevokelist.remove(businessKey);

				
				// Finished tasks come newest first. With no break the last match wins, so the
				// candidate is the assignee of the earliest finished task with the reached key.
				List<HistoricTaskInstance> historyTaskInstances = processEngine.getHistoryService().createHistoricTaskInstanceQuery().processInstanceBusinessKey(businessKey)
						.processDefinitionId(procDefId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
				String hisTaskAssignee = "";
				for(HistoricTaskInstance histask : historyTaskInstances){
					if(histask.getTaskDefinitionKey().equals(currentTask.getTaskDefinitionKey())){
						hisTaskAssignee = histask.getAssignee();
					}
				}
				taskService.addCandidateUser(currentTask.getId(), hisTaskAssignee);// 将该节点的历史处理人设为候选人
				
			}
		}

		if(notRevokelist.size()>0){
			for(String ticketId : notRevokelist){
				if(ticketId==null || "".equals(ticketId)){
					continue;
				}
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00015");
				bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
				resultList.add(bpmnBatchCompleteResult);
			}
		}
		
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}
	
	
	/**
	 * 根据任务扩展配置判断是否可以撤销，
	 * 按照业务主键批量撤销动态流程实例
	 * 
	 * @param userId
	 *            任务执行者
	 * @param bpmnType
	 *            流程类型  必传参数为流程类别
	 * @param ticketIds
	 *            业务主键集合，以逗号分隔
	 * @param variable
	 *            流程参数
	 * 返回的BpmnBatchCompleteResult对象集合：
	 * 撤销成功的数据success为true，包含ticketId、taskKey、taskName、description，
	 * prevHiTaskUserId为撤回节点上一节点的处理人；
	 * 无撤销权限的数据success为false，code为BPM_00015，message为流程实例无撤销权限。
	 * 模板禁用或没有流程定义时success为false，code为BPM_00060。
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId,
			String bpmnType, String ticketIds, String variable) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()){
			return pr;
		}
		boolean isRevoke = false;
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		String[] tickets = ticketIds.split(",");
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
		ActivitiHelper activitiHelper = new ActivitiHelper();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		// No usable definition fails the whole call with BPM_00060 before any ticket is handled.
		if(processDefinitionQueryByCategory.count()<1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		// After filtering, the category must resolve to exactly one definition, otherwise
		// singleResult throws.
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		// Matches running instances of every version of the key. Each ticket replaces the
		// business-key filter on this shared query, and singleResult throws if one business key
		// matches several running instances.
		ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery().processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
		ProcessInstance pi = null;
		ProcessDefinitionEntity pde = null;
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend(); 
		List<String> taskIds = new ArrayList<String>();
		List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
		Map<String,Boolean> tempMap = new HashMap<String,Boolean>();
		for(String ticketId:tickets) {
			isRevoke = false;
			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
			pi = piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
			if(pi != null){
				// Instances of the enabled or latest definition reuse the entity loaded above.
				// Older versions share one cached entity, which is reloaded only when the
				// definition id changes.
				if(pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())){
					pde = pdeOfEnabledOrLatestVersion;
				}else{
					if(pdeOfDisableAndOldVersion==null || (pdeOfDisableAndOldVersion!=null && !pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){
						pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					}
					pde = pdeOfDisableAndOldVersion;
				}
				ActivityImpl currentTaskActivityImpl = null;
				ActivityImpl historyTaskActivityImpl = null;
				// Only the first active task is revoked from, and the instance must have at least
				// one.
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);
				currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
				List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(pi.getId())
															.taskDeleteReason("completed")
															.orderByHistoricTaskInstanceEndTime()
															.desc().list();
				List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
				String assignee = "";
				// History is newest first. Until a revoke target is found, each entry is tested
				// against the current activity's incoming transitions. After that, only older
				// entries are scanned, looking for the handler of the step before the target.
				for(HistoricTaskInstance historicTaskInstance : historyTaskList){
					if(historyTaskActivityImpl==null){
						// 查找当前用户处理过、且允许撤销的上一节点
						for(PvmTransition pvmTransition : incomingTransitions){
							// A target must be a direct predecessor of the current activity and
							// must have been completed by userId.
							if(userId.equals(historicTaskInstance.getAssignee()) && pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
								String historyTaskDefinitionKey = historicTaskInstance.getTaskDefinitionKey();
								boolean toRevoked = false;
								// tempMap caches the toBeRevoked flag per task key and definition
								// id across all tickets, so the extension table is read once per
								// pair.
								if(!tempMap.containsKey(historyTaskDefinitionKey+"_"+pi.getProcessDefinitionId())){
									bpmnTaskExtend.setProcessDefinitionId(pi.getProcessDefinitionId());
									bpmnTaskExtend.setTaskKey(historyTaskDefinitionKey);
									bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
									tempMap.put(historyTaskDefinitionKey+"_"+pi.getProcessDefinitionId(), bpmnTaskExtend.isToBeRevoked());
									if(bpmnTaskExtend.isToBeRevoked()){
										toRevoked = true;
									}
								}else{
									if(tempMap.get(historyTaskDefinitionKey+"_"+pi.getProcessDefinitionId())){
										toRevoked = true;
									}
								}
								if(toRevoked){
									historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
									break;
								}
							}
						}
					}else{
						// 查找撤回节点的上一节点处理人
						List<PvmTransition> incomingTransitions2 = historyTaskActivityImpl.getIncomingTransitions();
						for(PvmTransition pvmTransition : incomingTransitions2){
							if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
								assignee = historicTaskInstance.getAssignee();
								bpmnBatchCompleteResult.setPrevHiTaskUserId(assignee);
								break;
							}
						}
						// Stops at the first predecessor entry that sets assignee. A null assignee
						// also ends the scan.
						if(!"".equals(assignee)){
							break;
						}
					}
				}
				if(historyTaskActivityImpl!=null){
					Map<String, Object> variables = new HashMap<String,Object>();
					unifyService.queryBpmnParam(variable, variables);
					// Lets handlers run during the jump see that this completion is a revoke. The
					// flag is removed again from the task that is reached.
					variables.put("bpmnToRevokedVariable", true);  //按钮类型标识（撤销）
					unifyService.executionPreAction(variables, taskService,userId, currentTask.getProcessInstanceId(), currentTask.getId());
					taskService.setVariables(currentTask.getId(), variables);
					// Assigning the revoker first makes the task being left carry that user as its
					// handler.
					taskService.setAssignee(currentTask.getId(), userId);
					
					CommandExecutor cmdExecutor = ((TaskServiceImpl)taskService).getCommandExecutor();
					cmdExecutor.execute(new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, variables, currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_REVOKED));
					
					// 任务id按每1000个一批，用于批量更新历史任务
					if(taskIds.size()==1000){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("assignee", userId);
						map.put("taskIds", taskIds);
						map.put("endTime", new Date());
						listMap.add(map);
						// A fresh list is created rather than clearing this one, because the map
						// already queued in listMap still holds the old list as its taskIds entry.
						taskIds = new ArrayList<String>();
					}
					taskIds.add(currentTask.getId());
					// The open batch is queued only while handling a ticket equal to the final
					// entry of tickets.
					if(ticketId.equals(tickets[tickets.length-1])){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("assignee", userId);
						map.put("taskIds", taskIds);
						map.put("endTime", new Date());
						listMap.add(map);
					}
					Task currentRevokeTask = taskService.createTaskQuery().processInstanceId(currentTask.getProcessInstanceId()).taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);
					if(currentRevokeTask!=null){
						taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
						bpmnBatchCompleteResult.setTicketId(ticketId);
						bpmnBatchCompleteResult.setSuccess(true);
						bpmnBatchCompleteResult.setTaskKey(currentRevokeTask.getTaskDefinitionKey());
						bpmnBatchCompleteResult.setTaskName(currentRevokeTask.getName());
						bpmnBatchCompleteResult.setDescription(currentRevokeTask.getDescription());
						resultList.add(bpmnBatchCompleteResult);
					}
					Map<String, Object> var = new HashMap<String,Object>();
					//标记撤回任务的任务类型
					var.put("task_type_001", "4");
					taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
					taskService.setVariablesLocal(currentRevokeTask.getId(), var);
					// The revoker becomes a candidate and the task's candidate groups are removed,
					// so the task returns to this user rather than to its former groups.
					taskService.addCandidateUser(currentRevokeTask.getId(), userId);//将撤销人设为候选人
					bpmnActRuIdentityLinkDao.deleteCandidateGroupByTaskId(currentRevokeTask.getId());//删除撤回任务的候选组
				}else{
					isRevoke = true;
				}
			}else{
				isRevoke = true;
			}
			if(isRevoke){
				// Empty entries, such as one between two commas, produce no result entry.
				if(ticketId==null || "".equals(ticketId)){
					continue;
				}
				bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00015");
				bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
				resultList.add(bpmnBatchCompleteResult);
			}
		}
		// After all tickets are handled, the historic tasks left by the jumps get the revoker and
		// the end time, with one update per batch.
		if(listMap!=null && listMap.size()>0){
			for(Map<String,Object> map : listMap){
				bpmnActIdentityLinkEntityDao.batchUpdateHistoricTaskInstanceByTaskIds(map);
			}
		}
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}
	
	
}
