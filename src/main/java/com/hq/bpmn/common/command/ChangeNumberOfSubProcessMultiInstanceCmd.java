/*
 * Adds extra branches to a running parallel multi-instance sub-process, one for each candidate
 * user id and each candidate group id. For each one it creates a concurrent child execution with a
 * scoped execution beneath it. It runs the sub-process behavior on the scoped execution and marks
 * the first task it finds with that user or group as a candidate. It then writes one history
 * activity row per new branch in a single batch. Finally it raises the parent's instance counters
 * and numbers each new branch's loopCounter from the old instance count onward.
 */
package com.hq.bpmn.common.command;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.activiti.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * 修改子流程的实例个数
 *
 */
public class ChangeNumberOfSubProcessMultiInstanceCmd implements Command<ProcessResult<String>> {

	 /**
	  * The prefix tags each map value so the later loop can tell users from groups. For example,
	  * "HQBPMN_USERID_u1" starts with this 14-character prefix, and substring(14) yields "u1" for
	  * addCandidateUser.
	  */
	 private static String USER_SIGN="HQBPMN_USERID_";
	 
	 private static String GROUP_SIGN="HQBPMN_GROUPID_";

	protected String processDefinitionId;
	protected String executionId;
	protected String activityId;
	protected List<String> candidateUserIds;
	protected List<String> candidateGroupIds;
	protected ProcessDefinitionEntity pde;
	/**
	 * Counts from before this command, passed in by the caller. They serve as the base for the new
	 * totals and as the first loopCounter value.
	 */
	protected int oldNrOfInstances;
	protected int oldNrOfActiveInstances;
	protected boolean isAddNumberOfInstances;
	protected BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;

	public ChangeNumberOfSubProcessMultiInstanceCmd(String executionId,
			String activityId, int oldNrOfInstances,
			int oldNrOfActiveInstances,
			ProcessDefinitionEntity pde, List<String> candidateUserIds,
			List<String> candidateGroupIds,
			BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao,
			boolean isAddNumberOfInstances) {
		this.executionId = executionId;
		this.activityId = activityId;
		this.oldNrOfInstances = oldNrOfInstances;
		this.oldNrOfActiveInstances = oldNrOfActiveInstances;
		this.pde = pde;
		this.candidateUserIds = candidateUserIds;
		this.candidateGroupIds = candidateGroupIds;
		this.bpmnInfomationDeskServiceDao = bpmnInfomationDeskServiceDao;
		this.isAddNumberOfInstances = isAddNumberOfInstances;
	}

	@Override
	public ProcessResult<String> execute(CommandContext commandContext) {
		ProcessResult<String> pr= new ProcessResult<String>();
		ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
				.findExecutionById(executionId);
		ActivityImpl findActivity = pde.findActivity(activityId);
		ActivityBehavior activityBehavior = findActivity.getActivityBehavior();
		// The cast throws ClassCastException if the activity is not parallel multi-instance, for
		// example a sequential one.
		ParallelMultiInstanceBehavior parallelMultiInstanceBehavior=(ParallelMultiInstanceBehavior)activityBehavior;
		AbstractBpmnActivityBehavior innerActivityBehavior = parallelMultiInstanceBehavior.getInnerActivityBehavior();
		// Only a sub-process inside the multi-instance is supported. Anything else returns failure
		// before any execution is created.
		if (!(parallelMultiInstanceBehavior.getInnerActivityBehavior() instanceof SubProcessActivityBehavior)) {
			pr.setSuccess(false);
			pr.setMessage("该节点不是子流程节点！");
			return pr;
		}
		// The map is keyed by execution object, so duplicate ids in the lists still produce
		// separate branches. HashMap iteration order is not list order.
		Map<ActivityExecution, String> concurrentExecutions= new HashMap<ActivityExecution, String>();
		if(candidateUserIds!=null&&candidateUserIds.size()>0){
			for(String userId:candidateUserIds){
				// 生成子执行实例并建立父子关系
				ActivityExecution concurrentExecution = executionEntity.createExecution();
				concurrentExecution.setActive(true);
				concurrentExecution.setConcurrent(true);
				concurrentExecution.setScope(false);
				if (innerActivityBehavior instanceof SubProcessActivityBehavior) {
					ActivityExecution extraScopedExecution = concurrentExecution
							.createExecution();
					extraScopedExecution.setActive(true);
					extraScopedExecution.setConcurrent(false);
					extraScopedExecution.setScope(true);
					concurrentExecution = extraScopedExecution;
				}
				concurrentExecutions.put(concurrentExecution, USER_SIGN+userId);
			}
		}
		if(candidateGroupIds!=null&&candidateGroupIds.size()>0){
			for(String groupId:candidateGroupIds){
				// 生成子执行实例并建立父子关系
				ActivityExecution concurrentExecution = executionEntity.createExecution();
				concurrentExecution.setActive(true);
				concurrentExecution.setConcurrent(true);
				concurrentExecution.setScope(false);
				if (innerActivityBehavior instanceof SubProcessActivityBehavior) {
					ActivityExecution extraScopedExecution = concurrentExecution
							.createExecution();
					extraScopedExecution.setActive(true);
					extraScopedExecution.setConcurrent(false);
					extraScopedExecution.setScope(true);
					concurrentExecution = extraScopedExecution;
				}
				concurrentExecutions.put(concurrentExecution, GROUP_SIGN+groupId);
			}
		}
		// 该节点真实的启动子流程实例并设置子流程实例的性质
		if (!concurrentExecutions.isEmpty()) {
			List<Map<String, Object>> tempListMap=new ArrayList<Map<String, Object>>();
			Set<ActivityExecution> keySet = concurrentExecutions.keySet();
			for (ActivityExecution activityExecution : keySet) {
				try {
					// 利用原生的子流程节点的执行类
					innerActivityBehavior.execute(activityExecution);
					// 创建代办
					List<TaskEntity> findTasksByExecutionId = commandContext.getTaskEntityManager()
							.findTasksByExecutionId(activityExecution.getId());
					// Only the first task on the scoped execution is used. If the sub-process
					// produced no task there, get(0) throws and the catch below rethrows it.
					TaskEntity taskEntity=findTasksByExecutionId.get(0);
					Map<String, Object> tempMap=new HashMap<String, Object>();
					// The 32-character hex id is the primary key of the history row built here.
					String id=UUID.randomUUID().toString().replace("-", "");
					tempMap.put("id", id);
					tempMap.put("pdId", taskEntity.getProcessDefinitionId());
					tempMap.put("piId", taskEntity.getProcessInstanceId());
					tempMap.put("execId", taskEntity.getExecutionId());
					tempMap.put("actId", activityId);
					List<ActivityImpl> activities = pde.getActivities();
					// Falls back to "subProcess" when no activity matches. A matching activity
					// without a name property gives null instead.
					String subProcessNodeName="subProcess";
					// 匹配子流程节点名字
					for (ActivityImpl activityImpl : activities) {
						if (activityId.equals(activityImpl.getId())) {
							subProcessNodeName=(String) activityImpl.getProperty("name");
							break;
						}
					}
					tempMap.put("actName", subProcessNodeName);
					tempMap.put("actType","subProcess");
					tempMap.put("startTime", taskEntity.getCreateTime());
					tempListMap.add(tempMap);
					
					String userIdOrGroupId = concurrentExecutions.get(activityExecution);
					if(userIdOrGroupId.startsWith(USER_SIGN)){
						taskEntity.addCandidateUser(userIdOrGroupId.substring(USER_SIGN.length()));
					}else if(userIdOrGroupId.startsWith(GROUP_SIGN)){
						taskEntity.addCandidateGroup(userIdOrGroupId.substring(GROUP_SIGN.length()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Wrapping and rethrowing ends the loop at the first failing branch and
					// propagates out of execute. In that case the history batch below is never
					// written.
					throw new RuntimeException(e);
				}
			}
			
			//添加历史表流程活动数据
			bpmnInfomationDeskServiceDao.addHiActInstBatch(tempListMap);

			// 必须在此处重新设置这两个变量：目的实时显示子流程节点的执行总数和实际执行个数
			Map<String, Integer> variables= new HashMap<String, Integer>();
			// Both counters are reset on the parent here. For example, with old values of 3
			// instances and 3 active and 2 new branches, both become 5.
			variables.put("nrOfInstances", concurrentExecutions.size()+oldNrOfInstances);
			variables.put("nrOfActiveInstances", concurrentExecutions.size()+oldNrOfActiveInstances);
			executionEntity.setVariables(variables);
			
			// Post-increment gives the branches consecutive values. With an old count of 3, the
			// first row's execution gets 3 and the next gets 4, in HashMap key order. The field
			// itself is advanced as well.
			for (Map<String, Object> map : tempListMap) {
				commandContext.getExecutionEntityManager()
				.findExecutionById((String)map.get("execId")).setVariableLocal("loopCounter", oldNrOfInstances++);
			}
			
			pr.setSuccess(true);
		}else{
			// Reached when both candidate lists are null or empty. Nothing was created, and no
			// message is set.
			pr.setSuccess(false);
		}
		return pr;
	}

}
