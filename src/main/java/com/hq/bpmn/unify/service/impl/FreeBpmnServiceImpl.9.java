package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.dao.BpmnCountersignDao;
import com.hq.bpmn.processinstance.dao.BpmnDelegateDetailDao;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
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
	private BpmnCountersignDao bpmnCountersignDao;
	@Autowired
	private BpmnDelegateDetailDao bpmnDelegateDetailDao;

	/**
	 * 完成内部会签审批
	 */
	@Override
	public ProcessResult<String> completeWaitingInnerCountersign(String id,String comment){
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnCountersign bpmnCountersign = new BpmnCountersign();
		bpmnCountersign.setId(id);
		bpmnCountersign.setComment(comment);
		bpmnCountersign.setEndTime(new Date());
		try {
			// History is updated before the waiting row is deleted. An exception from either call
			// returns success=false.
			bpmnCountersignDao.updateHiInnerCountersignById(bpmnCountersign);
			bpmnCountersignDao.deleteWaitingInnerCountersign(id);
		} catch (Exception e) {
			pr.setSuccess(false);
			pr.setResult("完成内部会签任务失败！");
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	
	@Override
	public ProcessResult<String> completeWaitingInnerCountersignByTaskId(
			String taskId, String comment) {
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnCountersign bpmnCountersign = new BpmnCountersign();
		bpmnCountersign.setTaskId(taskId);
		bpmnCountersign.setComment(comment);
		bpmnCountersign.setEndTime(new Date());
		try {
			// Same order as by id, but matched on taskId, so every waiting record of the task is
			// closed.
			bpmnCountersignDao.updateHiInnerCountersignByTaskId(bpmnCountersign);
			bpmnCountersignDao.deleteWaitingInnerCountersignByTaskId(taskId);
		} catch (Exception e) {
			pr.setSuccess(false);
			pr.setCode("BPM_00043");
			pr.setResult("完成内部会签任务失败");
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	
	/**
	 * 按用户查找处于内部会签等待的任务
	 */
	@Override
	public List<BpmnCountersign> selectWaitingInnerCountersignByUid(
			Map<String,Object> param){	
		
		return  bpmnCountersignDao.selectWaitingInnerCountersignByUid(param);
	}
	/**
	 * 
	 * 按流程实例查找处于内部会签等待的任务
	 * @param param
	 * @return
	 */
	@Override
	public List<BpmnCountersign> selectWaitingInnerCountersignByPid(
			Map<String,Object> param){	
		
		return  bpmnCountersignDao.selectWaitingInnerCountersignByPid(param);
	}

	/**
	 * 转发内部会签的节点的等待任务
	 */
	@Override
	public ProcessResult<String> transformWaitingInnerCountersign(String id,String userIds,String lunchUserId,String comment) {
		ProcessResult<String> result = new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		BpmnCountersign countersign =	bpmnCountersignDao.selectWaitingInnerCountersignById(id);		
		//完成转发之前的等待会签任务
		completeWaitingInnerCountersign(id,comment);
		// An empty userIds still yields one entry, the empty string.
		String[] split = userIds.split(",");
		int resultNum = 0;
		for (String userId : split) {
			//设置内部会签标记
			taskService.setVariableLocal(countersign.getTaskId(), "task_type_001_" +countersign.getTaskId() + "_" +userId,"7");
			//创建新的等待的会签任务
			BpmnCountersign bpmnCountersign = new BpmnCountersign();
			bpmnCountersign.setId(UUID.randomUUID().toString().replace("_", ""));
			bpmnCountersign.setpId(countersign.getpId());
			bpmnCountersign.setStartTime(new Date());
			bpmnCountersign.setAssignee(userId);
			bpmnCountersign.setStartUserId(lunchUserId);
			bpmnCountersign.setTaskId(countersign.getTaskId());
			bpmnCountersign.setBactchNo(countersign.getBactchNo());
			int i = bpmnCountersignDao.createWaitingInnerCountersign(bpmnCountersign);
			//创建历史的会签任务
			bpmnCountersignDao.createHiInnerCountersign(bpmnCountersign);
			// Adds up insert counts. For example, "a,b" with each insert returning 1 gives the
			// result "2".
			resultNum += i;
		}
		result.setResult(resultNum + "");
		result.setSuccess(true);
		return result;
	}
	
	/**
	 * 根据taskId和转发人查找出该任务的发起或转发结果信息
	 * @param taskId
	 * @param userId 转发人
	 * @return
	 */
	@Override
	public List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndStartUserId(String taskId, String userId) {
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("taskId",taskId);
		param.put("startUserId",userId);
		List<BpmnCountersign> hiBpmnCountersignList = 
					bpmnCountersignDao.selectHiInnerCountersignByTaskIdAndStartUserId( param);
		return hiBpmnCountersignList;
	}

	/**
	 * 根据taskId和接收人, 查询该任务的类型
	 * 默认返回0
	 */
	@Override
	public ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(
			Map<String, Object> param) {
		ProcessResult<String> pr = new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		String taskTypeValue = "";
		
		String taskId = (String)param.get("taskId");
		String userId = (String)param.get("userId");
		
		String innerCountersignTaskTypeKey = "task_type_001_" + taskId + "_" + userId;
		Map<String, Object> variablesLocalMap = taskService.getVariablesLocal(taskId);
		if (variablesLocalMap != null) {
			Set<String> keySet = variablesLocalMap.keySet();
			for (String waittingTaskTypeKey : keySet) {
				//查询出当前得流程中该接收人是否存在会签得类型值
				if (innerCountersignTaskTypeKey.equals(waittingTaskTypeKey)) {
					taskTypeValue = (String)variablesLocalMap.get(waittingTaskTypeKey);
					break;
				}
			}
		}
		// Empty means no per-user key was found. The task-level flag is then used, and "0" when
		// that is also empty.
		if ("".equals(taskTypeValue )) {
			//查询出该loca Varible的 上级会签记录
			taskTypeValue = (String)taskService.getVariableLocal(taskId, "task_type_001");
			if (StringUtils.isEmpty(taskTypeValue)) {
				taskTypeValue = "0";
			}
			
		}
		pr.setSuccess(true);
		pr.setResult(taskTypeValue);
		return pr;
	}
	
	/**
	 * 根据taskId和流程实例pid查询审批请求记录
	 * @param param
	 * @return
	 */
	@Override
	public List<BpmnCountersign>  selectHiInnerCountersignByTaskIdAndPid(Map<String,Object> param){
		return  bpmnCountersignDao.selectHiInnerCountersignByTaskIdAndPid(param);
	}

	@Override
	public ProcessResult<String> createDelegateDetail(String ticketId,
			String taskId, String userId, String bpmnType, String toUserIds) throws BpmnException {
		String taskKey = "";
		String taskName = "";
		String procDefId = "";
		String procInstId = "";
		HistoricTaskInstance task = null;
		ProcessResult<String> result = new ProcessResult<String>();
		HistoryService historyService = processEngine.getHistoryService();
		
		// The task is read from history, so a task that has already completed is still found.
		task = (HistoricTaskInstance ) historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		
		taskKey = task.getTaskDefinitionKey();
		taskName = task.getName();
		procDefId = task.getProcessDefinitionId();
		procInstId = task.getProcessInstanceId();
		
		BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
		bpmnDelegateDetail.setTaskId(taskId);
		bpmnDelegateDetail.setUserId(userId);
		try {

			List<BpmnDelegateDetail> list = bpmnDelegateDetailDao.selectDelegateDetailByTaskIdAndUserId(bpmnDelegateDetail);
			// An existing row for task and user is retargeted when toUserIds is non-empty, and
			// deleted when it is null or empty.
			if (null != list && list.size() > 0) {
				if (toUserIds != null && !"".equalsIgnoreCase(toUserIds)) {
					bpmnDelegateDetail.setToUserId(toUserIds);
					bpmnDelegateDetailDao.updateBpmnDelegateDetailByTaskId(bpmnDelegateDetail);
				} else{
					bpmnDelegateDetailDao.deleteBpmnDelegateDetailById(bpmnDelegateDetail);
				}
			}else{
				// With no existing row and no target users nothing is written, yet success is
				// returned.
				if (toUserIds != null && !"".equalsIgnoreCase(toUserIds)) {
					BpmnDelegateDetail bdd = new BpmnDelegateDetail();
					
					bdd.setTaskId(taskId);
					bdd.setTaskKey(taskKey);
					bdd.setTaskName(taskName);
					bdd.setProcDefId(procDefId);
					bdd.setProcInstId(procInstId);
					bdd.setTicketId(ticketId);
					bdd.setUserId(userId);
					bdd.setBpmnType(bpmnType);
					// New delegations always start in the waiting status.
					bdd.setStatus(BpmnDelegateDetail.TYPE_WAITING_);
					bdd.setCreateTime(new Date());
					bdd.setToUserId(toUserIds);
					
					bpmnDelegateDetailDao.createBpmnDeletageDetail(bdd);
				}
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setCode("BPM_00044");
			result.setResult("添加委托失败！");
			return result;
		}
		result.setSuccess(true);
		return result;
	}

	@Override
	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndToUserId(
			BpmnDelegateDetail bpmnDelegateDetail) {
		return bpmnDelegateDetailDao.selectDelegateDetailByTaskIdAndToUserId(bpmnDelegateDetail);
	}

	@Override
	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(
			BpmnDelegateDetail bpmnDelegateDetail) {
		return bpmnDelegateDetailDao.selectDelegateDetailByTaskIdAndUserId(bpmnDelegateDetail);
	}

	@Override
	public int updateBpmnDelegateDetailStatusByTaskId(
			BpmnDelegateDetail bpmnDelegateDetail) {
		return bpmnDelegateDetailDao.updateBpmnDelegateDetailStatusByTaskId(bpmnDelegateDetail);
	}

	@Override
	public int updateBpmnDelegateDetailByTaskId(
			BpmnDelegateDetail bpmnDelegateDetail){
		return bpmnDelegateDetailDao.updateBpmnDelegateDetailByTaskId(bpmnDelegateDetail);
	}
	
	/**
	 * 根据ticketId让流程实例流转到目标节点,不需要拥有该用户的任务权限
	 * 流程实例有且只能有一个当前节点处于runining状态，
	 * 或者有多个runing状态，但是该节点的Assign是null
	 * @param bpmnExecutionInfo
	 * @param isDelete 是否删除目标节点原有的用户权限
	 * @return 表示本次转发后的任务Id
	 * @throws BpmnException 当不满足以上状态时 抛出异常
	 */
	@Override
	public ProcessResult<String> extractBpmnProcessToDestinationNode(BpmnExecutionInfo bpmnExecutionInfo, boolean isDelete)
			throws BpmnException {
		ProcessResult<String> pr = new ProcessResult<String>();
		String taskAssignee = null;
		
		// Looks up the running instance by business key (ticketId) across every definition in the
		// category and stops at the first match. Each processDefinitionId call replaces the
		// previous definition filter on the same query.
		List<ProcessDefinition> processDefinitions = processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		ProcessInstance currentProcessInstance = null;
		for (ProcessDefinition processDefinition : processDefinitions) {
			currentProcessInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if (currentProcessInstance != null ) {
				break;
			}
		}
		
		//判断是否只有一个节点处于runing状态
		TaskQuery isRuntimeTask = null;
		if (currentProcessInstance != null) {
			isRuntimeTask = processEngine.getTaskService().createTaskQuery().processInstanceId(currentProcessInstance.getId());
		}
		String taskId = "";
		// Assignee and taskId are read only when exactly one task runs. With several tasks
		// taskAssignee stays null, so the following check lets the jump proceed.
		if (isRuntimeTask.count() == 1) {
			Task singleResult = isRuntimeTask.singleResult();
			taskAssignee = singleResult.getAssignee();
			taskId = singleResult.getId();
		}
		
		//流程实例有且只能有一个当前节点处于runing状态，或者有多个runing状态，但是该节点的Assign是null
		if(isRuntimeTask.count() >= 1 && (bpmnExecutionInfo.getUserId().equals(taskAssignee) || taskAssignee == null || "".equals(taskAssignee))){//流程只有一个Runing任务,未被领取或当前用户已领取该流程任务
			//查询并验证流程定义和流程实例
			List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
			// The list is read as the definition entity at index 0 and the instance at index 1.
			if(queryResultList.size() == 2){//初始化流程定义和流程实例成功
				
				// Commas split the user id and empty entries are dropped. The remaining ids become
				// candidate users of the new task.
				String[] userArr = bpmnExecutionInfo.getUserId().split(",");
				List<String> user = new ArrayList<String>();
				for (String userArrId : userArr) {
					if(!"".equals(userArrId)){
						user.add(userArrId);
					}
				}
				
				//流程定义
				ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity)queryResultList.get(0);
				//查看目标节点是否存在，如果不存在返回失败
				ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
				if(destinationActivity == null){
					pr.setSuccess(false);
					pr.setCode("BPM_00041");
					pr.setMessage("传参错误");
					return pr;
				}
				
				//流程实例
				ProcessInstance processInstance = (ProcessInstance)queryResultList.get(1);
				
				
				TaskService taskService = processEngine.getTaskService();
				
				//获取流程中已有的任务
				String preTaskId = "";
				Task currentTask = null;
				
				Map<String, Object> param = new HashMap<String,Object>();
				//将存在权限的流程进行流转操作
				param.put("bpmnFreeChangeVariable", true);
				//读取流程参数
				unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
				//返回给申请人的任务原因
				String returnedTaskReason = "";
				// The reason is taken out of param so it is not stored as a variable at
				// setVariables; it is only passed to JumpTaskCmd.
				if (param.containsKey("processJumpTaskReason")) {
					returnedTaskReason = (String)param.get("processJumpTaskReason");
					param.remove("processJumpTaskReason");
				}

				List<org.activiti.engine.task.Task> taskList = taskService
						.createTaskQuery().processInstanceId(processInstance.getId()).list();//当前用户领取的流程, 如果用户允许过库中有多个相同Runing任务, 那么这里就会有多个值 本次循环执行一次,预设用户只处于一个状态为Runing的节点
				for (org.activiti.engine.task.Task task : taskList) {
					preTaskId = task.getId();
					
					// bpmnFreeChangeVariable=true is set on the task before the jump and removed
					// again from the new task afterwards.
					taskService.setVariables(task.getId(), param);
					// 进入跳转节点,taskId是将要跳转结束的id
					TaskServiceImpl taskServiceImpl  = (TaskServiceImpl)processEngine.getTaskService();
					// 当前流程图中所在的节点
					ActivityImpl currentActivity = (processDefinitionEntity.findActivity(task.getTaskDefinitionKey()));
					
					// When the jump targets the node the task already sits on, the old task's
					// users (other than the acting user) are kept as candidates of the new task.
					if(currentActivity.equals(destinationActivity)){
						//记录针对普通用户的服务器端代录操作记录
						if(!"hqWorkFlowAdmin01".equals(bpmnExecutionInfo.getUserId())){
							// Except for one fixed user id, existing identity links of the task
							// are copied.
							List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(preTaskId);
							
							//获取该节点前相同节点的权限
							if(identityLinksForTask != null && identityLinksForTask.size() > 0){
								for (IdentityLink identityLink: identityLinksForTask) {
									if(!bpmnExecutionInfo.getUserId().equals(identityLink.getUserId())&&!user.contains(identityLink.getUserId())){
										user.add(identityLink.getUserId());		
									}
								}
							}
						}
					}
					
					// The acting user becomes assignee before the jump, so the task being closed
					// records who moved it.
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					// 获取事物
					CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
					//判断任务退回原因是否存在
					if (!"".equals(returnedTaskReason)) {
						// A non-empty return reason is passed in place of the complete event name.
						commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(),
								destinationActivity, param, currentActivity, returnedTaskReason));
					} else {
						commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(),
								destinationActivity, param, currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE));
					}
					
					// singleResult expects exactly one task at the destination key in this
					// instance.
					currentTask = 
							(Task) taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
							.taskDefinitionKey(destinationActivity.getId()).singleResult();
					
					//是否删除流程节点用户权限
					if (isDelete) {
						// With isDelete, the new task's runtime and history identity links are
						// removed first, so only the users collected above become its candidates.
						bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
						bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
					}
					for (String userId : user) {
						taskService.addCandidateUser(currentTask.getId(), userId);
					}

					if(currentTask!=null){
						//删除 Free状态 flag ,并重新设置任务类型
						taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
						Map<String,Object> var = new HashMap<String, Object>();
						// Marks a task reached through this jump.
						// queryWaittingTaskTypeByTaskIdAndUserId returns this task-level value
						// when no per-user key is set.
						var.put("task_type_001", "8");
						taskService.setVariablesLocal(currentTask.getId(), var);
					}
				}
				//变更原流程历史表数据
				Map<String,Object> map = new HashMap<String, Object>();
				// Only the last task handled in the loop gets its history row rewritten with the
				// acting user and end time.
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
			}
		}else{//流程不是只有一个Runing任务, 或者当前用户无法领取该流程
			// taskId holds a value only when exactly one task was running; otherwise it is the
			// empty string.
			HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
			throw new BpmnException("","任务："+singleResult.getName()+",已经被处理！");
		}
		return pr;
	}

}
