package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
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
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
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

		@Override
		public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(BpmnExecutionInfo bpmnExecutionInfo, String destinationUsers, String taskId,boolean isDelete) throws BpmnException {
		    
		    ProcessResult<String> pr = new ProcessResult<String>();
		    
		    String taskAssignee = null;
		    
		    if("".equals(taskId)){
		    	pr.setSuccess(false);
				pr.setResult("参数：taskId，没有赋值");
				return pr;
		    }
		    
		    TaskQuery isRuntimeTask = processEngine.getTaskService().createTaskQuery().taskId(taskId);
		    
		    if(isRuntimeTask.count()==1){
		    	Task singleResult = isRuntimeTask.singleResult();
		    	taskAssignee = singleResult.getAssignee();
		    }
		    
		    if(isRuntimeTask.count()>=1&&(bpmnExecutionInfo.getUserId().equals(taskAssignee)||taskAssignee==null||"".equals(taskAssignee))){
		    
		    	List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
				
		    	if (queryResultList.size() == 2) {
		    		String[] userArr = destinationUsers.split(",");
		    		
		    		List<String> user = new ArrayList<String>();
		    		for (String userArrId : userArr) {
		    			if(!"".equals(userArrId)){
		    				user.add(userArrId);
		    			}
		    		}
					ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);
					ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
					
					if (destinationActivity == null) {
						pr.setSuccess(false);
						pr.setCode("BPM_00041");
						pr.setMessage("传参错误");
						return pr;
					}

					ProcessInstance processInstance = (ProcessInstance)queryResultList.get(1);
					TaskService taskService = processEngine.getTaskService();
					String preTaskId = "";
					Task currentTask = null;
					
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("bpmnFreeChangeVariable", true);
					unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
					String returnedTaskReason = "";
					if(param.containsKey("processJumpTaskReason")){
					    returnedTaskReason = (String) param.get("processJumpTaskReason");
					    param.remove("processJumpTaskReason");
					}
					
					if ("".equals(taskId) || taskId.length() == 0) {
						List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
						for (Task task : taskList) {
							preTaskId = task.getId();
							taskService.setVariablesLocal(task.getId(), param);
							if(param.containsKey("bpmnComment")){
								String message = String.valueOf(param.get("bpmnComment"));
								taskService.addComment(taskId, task.getProcessInstanceId(), null, message);
								param.remove("bpmnComment");
							}
							
							/**前后节点判断，是否相同**/
							
							TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
							ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());	
							if(currentActivity.equals(destinationActivity)&&!"hqWorkFlowAdmin01".equals(bpmnExecutionInfo.getUserId())){
								List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(preTaskId);
								if(identityLinksForTask!=null&&identityLinksForTask.size()>0){
									for(IdentityLink identityLink:identityLinksForTask){
										if(!bpmnExecutionInfo.getUserId().equals(identityLink.getUserId())&&!user.contains(identityLink.getUserId())){
											user.add(identityLink.getUserId());
										}
									}
								}
							}
							
							taskService.setAssignee(task.getId(),bpmnExecutionInfo.getUserId());
							CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
							
							if(!"".equals(returnedTaskReason)){
								commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param,currentActivity, returnedTaskReason) );
							}else{
								commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param,currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE) );
							}
							
							currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(destinationActivity.getId()).singleResult();
							
							if(isDelete){
								bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
								bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
							}
							
							for(String userId:user){
								taskService.addCandidateUser(currentTask.getId(), userId);
							}
							if(currentTask!=null){
								taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
								taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
							}
						
						}
					}else {
						

						preTaskId = taskId;
						Task task = (Task) taskService.createTaskQuery().taskId(taskId).singleResult();
						
						String processInstanceId = task.getProcessInstanceId();
						
						taskService.setVariablesLocal(task.getId(), param);
						if(param.containsKey("bpmnComment")){
							String message = String.valueOf(param.get("bpmnComment"));
							taskService.addComment(taskId, task.getProcessInstanceId(), null, message);
							param.remove("bpmnComment");
						}

						
						String executionId = task.getExecutionId();
						TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
						ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
						
						if(currentActivity.equals(destinationActivity)&&!"hqWorkFlowAdmin01".equals(bpmnExecutionInfo.getUserId())){
							List<IdentityLink> identityLinksForTask = processEngine
									.getTaskService().getIdentityLinksForTask(taskId);
							if(identityLinksForTask!=null&&identityLinksForTask.size()>0){
								for(IdentityLink identityLink:identityLinksForTask){
									if(!bpmnExecutionInfo.getUserId().equals(identityLink.getUserId())&&!user.contains(identityLink.getUserId())){
										user.add(identityLink.getUserId());
									}
								}
							}
						}

						taskService.setAssignee(task.getId(),bpmnExecutionInfo.getUserId());
						CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
						
						if(!"".equals(returnedTaskReason)){
							commandExecutor.execute(new JumpTaskCmd(executionId, destinationActivity, param,currentActivity, returnedTaskReason) );
						}else{
							commandExecutor.execute(new JumpTaskCmd(executionId, destinationActivity, param,currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE) );
						}
						
						if (!destinationActivity.getId().startsWith("endevent")) {
							
							/**开始节点对应的用户任务为 startevent_userTask**/
							String destinationActivityId = destinationActivity.getId();
							if(destinationActivityId.startsWith("startevent")){
								destinationActivityId ="startevent_userTask";
							}
							
							currentTask = taskService.createTaskQuery().executionId(executionId).taskDefinitionKey(destinationActivityId).singleResult();
							
							
							
							Map<String, Object> var = new HashMap<String, Object>();
							if(JumpTaskCmd.EVENTNAME_TO_BE_RETURNED.equals(returnedTaskReason)){
								var.put("task_type_001", "3");
							}else if(JumpTaskCmd.EVENTNAME_TO_BE_RU_SUPPLEMENT.equals(returnedTaskReason)){
								var.put("task_type_001", "5");
								var.put("ru_supplement_" + currentTask.getId(),task.getTaskDefinitionKey() + "," + bpmnExecutionInfo.getUserId());
							}else if(JumpTaskCmd.EVENTNAME_TO_BE_HI_SUPPLEMENT.equals(returnedTaskReason)){
								var.put("task_type_001", "6");
							}else if("".equals(returnedTaskReason)){
								var.put("task_type_001", "2");
							}
							taskService.setVariablesLocal(currentTask.getId(), var);
							
							if(isDelete){
								bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
								bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
							}
							
							for(String userId:user){
								taskService.addCandidateUser(currentTask.getId(), userId);
							}
							if(currentTask!=null){
								taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
								taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
							}
						}
						if(returnedTaskReason.equalsIgnoreCase("01")){
							List<Task> list = taskService.createTaskQuery().executionId(processInstanceId).list();
							if(list.size()>0){
								Task mainTask = list.get(0);
								BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
								bpmnTaskExtend.setProcessDefinitionId(mainTask.getProcessDefinitionId());
								bpmnTaskExtend.setTaskKey(destinationActivity.getParent().getId());
								bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
								if(null != bpmnTaskExtend && bpmnTaskExtend.isToBeAllUser()){
									String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(mainTask.getProcessDefinitionId(), mainTask.getProcessInstanceId(), preTaskId, null,bpmnExecutionInfo.getTicketId(), mainTask.getTaskDefinitionKey(), false);
									for(int i=0;i<userStr.split(",").length;i++){
										taskService.addCandidateUser(mainTask.getId(),userStr.split(",")[i]);
									}
								}else{
									taskService.addCandidateUser(mainTask.getId(), bpmnExecutionInfo.getUserId());
								}
							}
						}
					}

					Map<String,Object> map = new HashMap<String,Object>();
				    map.put("taskId", preTaskId); 
					map.put("assignee", bpmnExecutionInfo.getUserId()); 
					map.put("endTime", new Date());
				    bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				    if(currentTask!=null){
				    	pr.setResult(currentTask.getId());
				    }
				    pr.setSuccess(true);
					pr.setMessage("流程实例流转成功");
	
				} else {
					pr.setSuccess(false);
					pr.setMessage("迁移失败：无法找到目标节点");
					pr.setCode("BPM_00011");
				}
		    }else{
		    	HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		    	throw new BpmnException("","任务：" + singleResult.getName() + ",已经被处理！");
		    }
			
			return pr;
		}	
		
		@Override
		public ProcessResult<String> finishSubProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId,String variable)  throws BpmnException {
			ProcessResult<String> pr = new ProcessResult<String>();

             TaskService taskService  = processEngine.getTaskService();
             RepositoryService repositoryService = processEngine.getRepositoryService();
             RuntimeService runtimeService = processEngine.getRuntimeService();
             HistoryService historyService = processEngine.getHistoryService();
             TaskQuery taskQuery = taskService.createTaskQuery()
				 .taskId(taskId);
			 if(taskQuery.count()>0){
				 Task task = (Task)taskQuery.singleResult();
				 if(!task.getExecutionId().equals(task.getProcessInstanceId())){
					/*is a sub process*/

					 RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
					 ProcessDefinitionEntity pde = (ProcessDefinitionEntity)repositoryServiceImpl.getDeployedProcessDefinition(task.getProcessDefinitionId());
					 List<ActivityImpl> activities = pde.getActivities();
					 for (ActivityImpl activityImpl : activities) {
						 if(activityImpl.getProperty("type").equals("subProcess")){
							 String destinationKey = "";
							 List<ActivityImpl> activities2 = activityImpl.getActivities();
							 for (ActivityImpl activityImpl2 : activities2) {
								 if(task.getTaskDefinitionKey().equals(activityImpl2.getId())){
									 for (ActivityImpl activityImpl3 : activities2) {
										 if(activityImpl3.getProperty("type").equals("endEvent")){
											 destinationKey = activityImpl3.getId();

											 BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
											 bpmnExecutionInfo.setBpmnType(bpmnType);
											 bpmnExecutionInfo.setUserId(userId);
											 bpmnExecutionInfo.setTicketId(ticketId);
											 bpmnExecutionInfo.setDestinationKey(destinationKey);
											 bpmnExecutionInfo.setVariable(variable);


											 pr = changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, "", taskId,false);

											 /* Give the remaining tasks of the process instance candidate users:
											  * earlier assignees of the same task key, or else the configured candidates. */
											 List<Task> tasksList =taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).orderByTaskCreateTime().desc().list();
											 boolean hasHistoryUser = false;
											 for (Task task2 : tasksList) {
												 //判断是否为会签用户任务
												 Object coord = runtimeService.getVariable(task2.getExecutionId(), "nrOfCompletedInstances");
												 if(coord == null){
													 //查看是否有历史经办人，如果有则将经办人添加为此任务的候选人，没有则按配置添加候选人
													 List<HistoricTaskInstance> hisTaskInstList =  historyService.createHistoricTaskInstanceQuery().processInstanceId(task2.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().desc().list();
													 for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
														 if(task2.getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())){
															 hasHistoryUser = true;
															 taskService.addCandidateUser(task2.getId(), historicTaskInstance.getAssignee());
														 }
													 }
													 if(!hasHistoryUser){
														 String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(task2.getProcessDefinitionId(), task2.getProcessInstanceId(), task2.getId(), null,ticketId, task2.getTaskDefinitionKey(), false);
														 for(int i=0;i<userStr.split(",").length;i++){
															 taskService.addCandidateUser(task2.getId(),userStr.split(",")[i]);
														 }
													 }
												 }

											 }
										}
									 }
									 break;
								}
							}
						}
					}
				}else{
					pr.setSuccess(false);
					pr.setCode("BPM_00042");
					pr.setMessage("没有子流程实例，不能办结");
				}
			 }else{
				 pr.setSuccess(false);
				 pr.setCode("BPM_00041");
				 pr.setMessage("传参错误");
			 }
			return pr;
		}
}
