package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.dao.BpmnCountersignDao;
import com.hq.bpmn.processinstance.service.BpmnReadingService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FreeBpmnServiceImpl implements FreeBpmnService{

	@Autowired
	private ProcessEngine processEngine;
	@Autowired
	private UnifyService unifyService;
	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
	@Autowired
	private BpmnReadingService bpmnReadingService;
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;
	@Autowired
	private BpmnCountersignDao bpmnCountersignDao;
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;

	
	/**
	 * 流程终结 生命周期的终点 
	 */
	@Override
	public ProcessResult<String> finishProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId) {
		ProcessResult<String> pr=new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		HistoryService historyService = processEngine.getHistoryService();
		
		TaskQuery taskQuery = taskService.createTaskQuery().taskId(taskId);
		if(taskQuery.count()>0){
			Task task = taskQuery.singleResult();
			// The task runs in a child execution, so only the subprocess holding it is moved to
			// its end event and the process instance stays alive. The else branch handles a task
			// on the instance's own execution and deletes the whole instance.
			if (!task.getExecutionId().equals(task.getProcessInstanceId())) {//子流程中
				RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
				ProcessDefinitionEntity pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(task.getProcessDefinitionId());
				List<ActivityImpl> activities = pde.getActivities();
				for (ActivityImpl activityImpl : activities) {
					if(activityImpl.getProperty("type").equals("subProcess")){
						String destinationKey= "";
						List<ActivityImpl> activities2 = activityImpl.getActivities();
						for (ActivityImpl activityImpl2 : activities2) {
							if(task.getTaskDefinitionKey().equals(activityImpl2.getId())){
								for (ActivityImpl activityImpl3 : activities2) {
									if(activityImpl3.getProperty("type").equals("endEvent")){
										destinationKey=activityImpl3.getId();
										BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
										bpmnExecutionInfo.setBpmnType(bpmnType);
										bpmnExecutionInfo.setUserId(userId);
										bpmnExecutionInfo.setTicketId(ticketId);
										bpmnExecutionInfo.setDestinationKey(destinationKey);
										try {
											pr=this.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, "", taskId,false);
										} catch (BpmnException e) {
											e.printStackTrace();
										}
										List<Task> tasksList = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).orderByTaskCreateTime().desc().list();		
										for (Task task2 : tasksList) {
											boolean hasHistoryUser=false; 
											
											// Tasks that carry the multi-instance variable
											// nrOfCompletedInstances are skipped, so only
											// single-instance tasks get their candidates restored
											// after the jump.
											if(runtimeService.getVariable(task2.getExecutionId(), "nrOfCompletedInstances")==null){
												List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery().processInstanceId(task2.getProcessInstanceId())
													.finished().orderByHistoricTaskInstanceEndTime().desc().list();
											
												// Every finished task of this instance at the same
												// node adds its assignee as a candidate, so everyone
												// who handled that node before can pick it up again.
												for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
													if(task2.getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())){
														hasHistoryUser=true;
														taskService.addCandidateUser(task2.getId(), historicTaskInstance.getAssignee());
													}
												}	
												
												if(!hasHistoryUser){
													String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(task2.getProcessDefinitionId(), task2.getProcessInstanceId(), task2.getId(), null, ticketId, task2.getTaskDefinitionKey(), false);
													for(int i=0;i<userStr.split(",").length;i++){
														taskService.addCandidateUser(task2.getId(), userStr.split(",")[i]);
													}
												}
												// This is set only if at least one open task lacked
												// the multi-instance variable. Otherwise pr keeps
												// whatever the jump call returned.
												pr.setMessage("子流程实例办结成功！");
												pr.setSuccess(true);
											}
										}
									}
								}
							}
						}
					}
				}
				
			}else{
				// The end handling and inner countersign completion run while the task still
				// exists, before the instance is deleted.
				handleEnd(taskId,userId);
				this.completeWaitingInnerCountersignByTaskId(taskId, "");
				String piId = task.getProcessInstanceId();
				Task singleResult = taskService.createTaskQuery().processInstanceId(piId).singleResult();
				try {
					// The instance is deleted only while an open task remains. A failure returns
					// its message with success false.
					if(singleResult!=null){
						runtimeService.deleteProcessInstance(piId, "");
					}
				} catch (Exception e) {
					pr.setSuccess(false);
					pr.setMessage(e.getMessage());
					return pr;
				}
				pr.setSuccess(true);
				pr.setMessage("流程实例办结成功");
			}
		}else{
			// No open task has this id.
			pr.setSuccess(false);
			pr.setCode("BPM_00041");
			pr.setMessage("传参错误");
		}
		return pr;
	}
	/**
	 * 混合流程(自由流+固定流混合使用) 由这个节点开始变成自由流
	 */
	@Override
	public ProcessResult<String> executeHybridProcessOfFreedomProcess(BpmnExecutionInfo bpmnExecutionInfo, String destinationUsers, String taskId,boolean isDelete) throws BpmnException {
		ProcessResult<String> pr=new ProcessResult<String>();
		String taskAssignee=null;
		TaskQuery isRuntimeTask = processEngine.getTaskService().createTaskQuery().taskId(taskId);
		if(isRuntimeTask.count()==1){//当前任务为待办
			Task singleResult = isRuntimeTask.singleResult();
			taskAssignee = singleResult.getAssignee();
		}
		
		// This throws when the task is no longer open, or when it is assigned to someone other
		// than the caller. An unassigned task or an empty assignee lets any caller proceed.
		if(isRuntimeTask.count()<1||(!bpmnExecutionInfo.getUserId().equals(taskAssignee)&&taskAssignee!=null&&!"".equals(taskAssignee))){//任务已办或已由他人办理
				HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
				throw new BpmnException("","任务："+singleResult.getName()+",已经被处理！");
			
		}else{
			List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		
			// A size of 2 means both lookups succeeded: index 0 holds the definition entity and
			// index 1 holds the process instance.
			if(queryResultList.size()==2){//流程定义文件查询流程定义成功	
				String[] userArr = destinationUsers.split(",");
				
					List<String> user = new ArrayList<String>();
					
					//过滤空的候选人
					for (String userArrId : userArr) {
						// Empty entries are dropped, e.g. "a,,b" gives [a, b].
						if(!"".equals(userArrId)){
							user.add(userArrId);
						}
					}
					
					Task currentTask =null;
					String preTaskId = taskId;
					TaskService taskService = processEngine.getTaskService();
					Map<String, Object> param = new HashMap<String, Object>();
					// This flag marks the move as a free move. It is removed from the regenerated
					// task after the jump.
					param.put("bpmnFreeChangeVariable", true);
					unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
					ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);
					Task task =  taskService.createTaskQuery().taskId(taskId).singleResult();
					// A comment is written only when bpmnComment is present and non-empty.
					if(param.get("bpmnComment")!=null&&!"".equals(param.get("bpmnComment").toString())){
						taskService.addComment(taskId, task.getProcessInstanceId(), param.get("bpmnComment").toString());
					}
					
					ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
					
					// The variables are stored local to the old task before the jump, so they stay
					// with that completed task.
					taskService.setVariablesLocal(task.getId(), param);
					String executionId = task.getExecutionId();
					TaskServiceImpl taskServiceImpl =(TaskServiceImpl) processEngine.getTaskService();
					// The caller becomes assignee before the jump completes the task, so the
					// completed task is recorded under the caller.
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
					//跳转回当前节点，重新生成任务
					commandExecutor.execute(new JumpTaskCmd(executionId, currentActivity, param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
					// The regenerated task is looked up by the same execution id and node key. It
					// must match exactly one task.
					currentTask = taskService.createTaskQuery().executionId(executionId).taskDefinitionKey(currentActivity.getId()).singleResult();
					
					// With isDelete, the runtime and history identity links of the regenerated
					// task are cleared first, so only the ids in destinationUsers remain
					// candidates.
					if(isDelete){
						bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
						bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
					}
					for (String userId : user) {
						taskService.addCandidateUser(currentTask.getId(), userId);
					}
			
				if(currentTask!=null){
					// The marker and bpmnCandidateUsers are removed from the new task so they do
					// not carry over into its later completion.
					taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
					taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
				}
				// The finished task's history row is rewritten with the caller as assignee and the
				// current time as end time.
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("taskId", preTaskId);
				map.put("assignee", bpmnExecutionInfo.getUserId());
				map.put("endTime", new Date());
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				pr.setSuccess(true);
				pr.setMessage("流程实例流转成功");
				pr.setResult(currentTask.getId());
			
		
		}else{
			pr.setSuccess(false);
			pr.setMessage("迁移失败：无法找到目标节点");
			pr.setCode("BPM_00011");
			return pr;
		}
	}
		return pr;
}

	/** 流程节点迁移方法：将任务跳转到目标节点并设置候选人 */
	@Override
	public ProcessResult<String> freedomBpmnSkip(BpmnExecutionInfo bpmnExecutionInfo,
			String destinationUsers, String taskId) {
		ProcessResult<String> pr=new ProcessResult<String>();
		List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		if(queryResultList.size()==2){//流程定义文件查询流程定义成功
				ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);

				ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());//目标节点
				ProcessInstance processInstance = (ProcessInstance) queryResultList.get(1);
				
				TaskService taskService = processEngine.getTaskService();
				String preTaskId=		"";
				
				Task currentTask =null;
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("bpmnFreeChangeVariable", true);
				unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);

			if(!"".equals(taskId)&&taskId.length()!=0){
				preTaskId = taskId;
				Task task =  taskService.createTaskQuery().taskId(taskId).singleResult();
				// Unlike the hybrid path, these variables go through setVariables, not
				// setVariablesLocal.
				taskService.setVariables(task.getId(), param);
				taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
				String executionId = task.getExecutionId();
				TaskServiceImpl taskServiceImpl =(TaskServiceImpl) processEngine.getTaskService();
				ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
				CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
				commandExecutor.execute(new JumpTaskCmd(executionId, destinationActivity, param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
				currentTask = taskService.createTaskQuery().executionId(executionId).taskDefinitionKey(destinationActivity.getId()).singleResult();
				// The destination task's existing identity links are always cleared here, unlike
				// the hybrid path, where isDelete decides.
				bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
				bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
				String[] user = destinationUsers.split(",");
				for (String userId : user) {
					taskService.addCandidateUser(currentTask.getId(), userId);
				}
				if(currentTask!=null){
					taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
				}				
			}else{
				// With no taskId, every open task of the instance is moved to the destination
				// node. preTaskId ends as the last task's id, so the history update below touches
				// only that task.
				List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
				for (Task task : taskList) {
					preTaskId = task.getId();
					taskService.setVariables(task.getId(), param);
					// The caller becomes candidate and assignee of each task before its jump.
					taskService.addCandidateUser(task.getId(), bpmnExecutionInfo.getUserId());
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					TaskServiceImpl taskServiceImpl =(TaskServiceImpl) processEngine.getTaskService();
					ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
					CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
					commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
					currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(destinationActivity.getId()).singleResult();
					bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
					bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
					String[] user = destinationUsers.split(",");
					for (String userId : user) {
						taskService.addCandidateUser(currentTask.getId(), userId);
					}
					if(currentTask!=null){
						taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
					}
				}
			}
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("taskId", preTaskId);
			map.put("endTime", new Date());
			map.put("assignee", bpmnExecutionInfo.getUserId());
			bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
			pr.setSuccess(true);
			pr.setMessage("流程实例流转成功");
			pr.setResult(currentTask.getId());
		}else{
			pr.setSuccess(false);
			pr.setMessage("迁移失败：无法找到目标节点");
			pr.setCode("BPM_00011");
			return pr;
		}
		return pr;
	}
	
	@Override
	public ProcessResult<String> createWaitingReading(String ticketId,String taskId,String title,String userIds,String bpmnType,String readingType,String launchUserId) throws BpmnException {
		String taskKey="";
		String taskName="";
		String procDefId="";
		String procInstId="";
		ProcessDefinition pd=null;
		HistoricTaskInstance task=null;
		ActivitiHelper activitiHelper =new ActivitiHelper();
		ProcessResult<String> result=new ProcessResult<String>();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		String[] split = userIds.split(",");
        // With a taskId, the reading copies node data from the task's history record, which covers
        // both open and finished tasks. Without one, it points at the start event of the
        // category's definition, and procInstId stays "".
        if(!"".equals(taskId)&&taskId!=null){
        	task = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();     
        	taskKey = task.getTaskDefinitionKey();
        	taskName =task.getName();
        	procDefId = task.getProcessDefinitionId();
        	procInstId = task.getProcessInstanceId();
        	
        	
        }else{
			ProcessDefinitionQuery processDefinitionCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
			ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType,processDefinitionCategory,bpmnTemplateDefDao);
			// Nothing is left after filtering, either because the template is disabled or because
			// the type has no definition.
			if(filterProcessDefinitionQuery.count()<1){
				result.setCode("BPM_00060");
				result.setMessage("模板处于禁用状态或该流程类型没有流程定义");
				result.setSuccess(false);
				return result;
			}
			pd=filterProcessDefinitionQuery.singleResult();
			procDefId = pd.getId();

			ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(procDefId);
			List<ActivityImpl> activities = pde.getActivities();
			// If several start events exist, the last one scanned wins.
			for (ActivityImpl activityImpl : activities) {
				if("startEvent".equals(activityImpl.getProperty("type"))){
					 taskKey = activityImpl.getId();
					 taskName =(String) activityImpl.getProperty("name");
				}
			} 
        }
        int resultNum=0;
        for (String userId : split) {
        	BpmnReading bpmnReading = new BpmnReading();
        	bpmnReading.setTaskId(taskId);
        	bpmnReading.setTaskKey(taskKey);
        	bpmnReading.setTaskName(taskName);
        	bpmnReading.setProcDefId(procDefId);
        	bpmnReading.setProcInstId(procInstId);
        	bpmnReading.setTicketId(ticketId);
        	bpmnReading.setTitle(title);
        	bpmnReading.setAssignee(userId);
        	bpmnReading.setBpmnType(bpmnType);
        	// readingType must parse as an integer, or Integer.valueOf throws
        	// NumberFormatException.
        	bpmnReading.setType(Integer.valueOf(readingType));
        	bpmnReading.setCreateTime(new Date());
        	bpmnReading.setLunchUser(launchUserId);
        	int i= bpmnReadingService.addWaitingReading(bpmnReading);
        	// The result is the sum of rows reported by addWaitingReading, one call per user id.
        	resultNum+=i;
		}

        result.setResult(resultNum+"");
        result.setSuccess(true);
		return result;
	}
	@Override
	public ProcessResult<String> createWaitingInnerCountersign(String taskId, String pId, String userIds,String lunchUserId) {
		ProcessResult<String> result=new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		Map<String, Object> pram =new HashMap<String, Object>();
		pram.put("pId", pId);
		pram.put("taskId", taskId);
		//查出已经创建的会签数据
		List<BpmnCountersign> list = bpmnCountersignDao.selectWaitingInnerCountersignByPid(pram);
		List<String> userList=new ArrayList<String>();
		for (BpmnCountersign bpmnCountersign : list) {
			userList.add(bpmnCountersign.getAssignee());
		}
		String[] split = userIds.split(",");
		//设置每个人的状态
		int resultNum=0;
		// One batch number is shared by every record created in this call. Each record still gets
		// its own id.
		String batchNo = UUID.randomUUID().toString().replace("-", "");
		for (String userId : split) {
			// Users who already have a countersign record for this pId and taskId are skipped, so
			// repeating a call does not create duplicates for them.
			if(!userList.contains(userId)){
				// A task-local variable keyed by task id and user id records each user's state on
				// the task.
				taskService.setVariableLocal(taskId,"task_type_001_"+taskId+"_"+userId, "7");
				BpmnCountersign bpmnCountersign =new BpmnCountersign();
				String id = UUID.randomUUID().toString().replace("-", "");
				bpmnCountersign.setId(id);
				bpmnCountersign.setpId(pId);
				bpmnCountersign.setStartTime(new Date());
				bpmnCountersign.setAssignee(userId);
				bpmnCountersign.setStartUserId(lunchUserId);
				bpmnCountersign.setTaskId(taskId);
				bpmnCountersign.setBactchNo(batchNo);
				int i = bpmnCountersignDao.createWaitingInnerCountersign(bpmnCountersign);
				// Each record is written to both the waiting table and the history table. Only the
				// waiting insert counts toward the result.
				bpmnCountersignDao.createHiInnerCountersign(bpmnCountersign);
				resultNum+=i;
			}
		}
		result.setResult(resultNum+"");
		result.setSuccess(true);
		return result;
	}

}
