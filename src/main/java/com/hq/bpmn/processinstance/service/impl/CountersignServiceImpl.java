/*
 * Supplies the participant list for a countersign multi-instance activity and, as an Activiti task
 * listener, tallies votes to choose the outgoing transition. setCollection turns comma-separated
 * user and group ids, each optionally a ${variable} reference, into a list of distinct user ids.
 * On each task event, notify may store this task's weighted vote under the task id and then asks
 * complete for a verdict: waiting until the last instance, then pass or unpass. The verdict writes
 * positiveTransition's or negativeTransition's text to the variable bpmnTransitionId.
 */
package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.service.CountersignService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.activiti.engine.task.Task;
import org.springframework.stereotype.Service;

/**
 * 会签业务类
 */
@Service
public class CountersignServiceImpl implements CountersignService,TaskListener{

	
	private static final long serialVersionUID = 1L;
	
	public static final String PASS = "pass";
	
	public static final String UNPASS = "unpass";
	
	public static final String WAITING = "waiting";
	
	/**
	 * The positive text is compared with the vote variable "a" to detect approval. On pass or
	 * unpass, bpmnTransitionId receives the matching transition's text.
	 */
	private Expression positiveTransition;
	
	private Expression negativeTransition;
	
	/**
	 * When set, the text is a comma-separated list of assignee:weight pairs such as
	 * "u1:0.3,u2:0.7", which switches to weighted tallying; when null, every instance must
	 * approve.
	 */
	private Expression weight;

	public Expression getPositiveTransition() {
		return positiveTransition;
	}

	public Expression getNegativeTransition() {
		return negativeTransition;
	}
	
	public void setWeight(Expression weight) {
		this.weight = weight;
	}

	@Override
	public List<String> setCollection(ActivityExecution execution,
			String userIds, String groupIds) throws BpmnException {

		RuntimeService runtimeService = execution.getEngineServices().getRuntimeService();
		// 判断userIds和groupIds是否为EL表达式,则获取动态值
		String exp = null;
		// A value such as "${approvers}" loses every $, { and } character, leaving "approvers",
		// whose String variable on this execution replaces the argument. The arguments must not be
		// null here, although the looked-up value may be.
		if (userIds.startsWith("${")) {
			exp = userIds.replace("$", "").replace("{", "").replace("}", "").trim();
			userIds = (String)runtimeService.getVariable(execution.getId(), exp);
		}
		String expGroup = null;
		if (groupIds.startsWith("${")) {
			expGroup = groupIds.replace("$", "").replace("{", "").replace("}", "").trim();
			groupIds = (String)runtimeService.getVariable(execution.getId(), expGroup);
		}
		// The set merges direct ids with group members without repeats, so the list follows
		// HashSet order rather than input order.
		Set<String> collectionSet = new HashSet<String>();
		if (userIds != null && userIds.length() > 0) {
			String[] ids = userIds.split(",");
			for (String id : ids) {
				collectionSet.add(id);
			}
		}
		
		if (groupIds != null && groupIds.length() > 0) {
			UserQuery userQuery = execution.getEngineServices().getIdentityService().createUserQuery();
			String[] ids = groupIds.split(",");
			for (String id : ids) {
				List<User> userList = userQuery.memberOfGroup(id).list();
				for (User user : userList) {
					// 判断是否重复添加同一个用户作为参与者
					if (!collectionSet.contains(user.getId())) {
						collectionSet.add(user.getId());
					}
				}
			}
		}
		
		List<String> list = new ArrayList<String>(collectionSet);
		// An empty result, for example when both inputs are empty or the groups have no members,
		// raises BPM_00024.
		if(collectionSet.size() ==0){
			throw new BpmnException("BPM_00024","会签任务没有参与人");
		}
		return list;
	}

	@Override
	public boolean isComplete(ActivityExecution execution) {
		return false;
	}

	public void notify(DelegateTask delegateTask) {
	    Map<String,Object> map = new HashMap<String, Object>();
	    
	    ActivityExecution execution = (ActivityExecution)delegateTask.getExecution();
	    
	    // Looks up the assignee's weight; the last matching pair wins, and no match gives "0.0".
	    // That weight is stored under this task's id only if "a" equals the positive transition;
	    // otherwise "0.0" is stored.
	    if (weight != null) {
		    String personAssigenmnet = (String)execution.getVariable("personAssigenmnet");
		    
		    String str = null;
		    
		    String[] strSpilt = weight.getExpressionText().split(",");
		    
		    for(String string : strSpilt) {
		    	
		    	if (string.split(":")[0].trim().equals(personAssigenmnet)) {
		    		str = string.split(":")[1];
		    	}
		    }
		    
		    if (str == null) {
		    	str = "0.0";
		    }
		    
		    String bpmnTransitionId = (String)execution.getVariable("a");
		    
		    if (bpmnTransitionId.equals(positiveTransition.getExpressionText())) {
		    	
		    	map.put(delegateTask.getId(), str);
		    } else {
		    	map.put(delegateTask.getId(), "0.0");
		    }
	    }
	    
	    
		// WAITING leaves bpmnTransitionId unset, so only the last instance sets it.
		String isComplete = complete(execution);
		
		if(isComplete.equals(PASS)){
			map.put("bpmnTransitionId", positiveTransition.getExpressionText().toString());
		}else if(isComplete.equals(UNPASS)){
			map.put("bpmnTransitionId", negativeTransition.getExpressionText().toString());
		}
		delegateTask.setVariables(map);
	  }
	
	/**
	 * 计算完成结果是通过还是不通过
	 * @param execution
	 * @return
	 */
	private String complete(ActivityExecution execution){
		// The counter does not yet include the task being handled, so it equals nrOfInstances - 1
		// only for the last one. For example, with 3 instances the verdict is computed when it
		// reads 2.
		int completeCounter = (int) execution.getVariable("nrOfCompletedInstances");
		int instanceOfNumbers = (int) execution.getVariable("nrOfInstances");
		ActivityExecution parent  = execution.getParent();
		if(parent !=null && parent.getParent() !=null){
			parent=parent.getParent();
		}
		TaskService taskService = execution.getEngineServices().getTaskService();
		Task task = taskService.createTaskQuery().executionId(execution.getId()).singleResult();
		
		RuntimeService runtimeService = execution.getEngineServices().getRuntimeService();
		// 查询已完成的历史任务
		Set<String> currentExecutionIds = new HashSet<String>();
		currentExecutionIds.add(execution.getId());
		if (execution.getParent() != null) {
			for (ActivityExecution sibling : execution.getParent().getExecutions()) {
				currentExecutionIds.add(sibling.getId());
			}
		}
		List<HistoricTaskInstance> historicTaskInstances = new ArrayList<HistoricTaskInstance>();
		for (HistoricTaskInstance finishedTask : execution.getEngineServices().getHistoryService().createHistoricTaskInstanceQuery().processDefinitionId(task.getProcessDefinitionId()).processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(task.getTaskDefinitionKey()).finished().list()) {
			if (currentExecutionIds.contains(finishedTask.getExecutionId())) {
				historicTaskInstances.add(finishedTask);
			}
		}
		
		// Sums the stored weights of earlier finished tasks, adding the current weight if "a" is
		// positive. For example, if u1 approved with 0.3 and u2 now rejects, the total is 0.3,
		// below 0.5, giving UNPASS; if u2 approves, it is 1.0, giving PASS.
		if (weight != null) {
			if (completeCounter == instanceOfNumbers - 1) {
				
				double max = 0;
				
				for(HistoricTaskInstance historicTaskInstance : historicTaskInstances) {
		    		// 获取选票
		    		String hisTaskId = 	historicTaskInstance.getId();
		    		String hisExecutionId = historicTaskInstance.getExecutionId();
		    		
		    		String alredayVote = (String)runtimeService.getVariable(hisExecutionId, hisTaskId);
		    	
		    		if (alredayVote != null) {
		    			max += Double.valueOf(alredayVote);
		    		}
				}
				
				 String personAssigenmnet = (String)execution.getVariable("personAssigenmnet");
				    
				    String str = null;
				    
				    String[] strSpilt = weight.getExpressionText().split(",");
				    
				    for(String string : strSpilt) {
				    	
				    	if (string.split(":")[0].trim().equals(personAssigenmnet)) {
				    		str = string.split(":")[1];
				    	}
				    }
				    
				    if (str == null) {
				    	str = "0.0";
				    }
				    String bpmnTransitionId = (String)execution.getVariable("a");
				    
				    if (bpmnTransitionId.equals(positiveTransition.getExpressionText())) {
				    	max += Double.valueOf(str);	
				    } else {
				    	max += Double.valueOf("0.0");
				    }
				    
					if (max >= 0.5) {
						return PASS;
					} else {
						return UNPASS;
					}
				} else {
					return WAITING;
				}
		}else {
			// Each earlier stored value equal to the positive text adds one, and so does a
			// positive current vote. PASS needs the count to reach nrOfInstances, such as 3 of 3,
			// so any rejection or missing vote gives UNPASS.
			if (completeCounter == instanceOfNumbers - 1) {
				int max = 0;
				
				for(HistoricTaskInstance historicTaskInstance : historicTaskInstances) {
		    		// 获取选票
		    		String hisTaskId = 	historicTaskInstance.getId();
		    		String hisExecutionId = historicTaskInstance.getExecutionId();
		    		
		    		String alredayVote = (String)runtimeService.getVariable(hisExecutionId, hisTaskId);
		    		
		    		if (alredayVote != null && alredayVote.equals(positiveTransition.getExpressionText())) {
		    			max ++;
		    		}
				}
				
				String bpmnTransitionId = (String)execution.getVariable("a");
				if (bpmnTransitionId !=null && bpmnTransitionId.equals(positiveTransition.getExpressionText())) {
					max ++ ;
				}
				if (max == instanceOfNumbers) {
					return PASS;
				}else {
					return UNPASS ;
				}	
			} else {
				return WAITING;
			}	
		}	
	}

	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.CountersignService#setCallActivityCollection(org.activiti.engine.impl.pvm.delegate.ActivityExecution, java.lang.String)
	 */
	@Override
	public List<String> setCallActivityCollection(ActivityExecution execution,
			String callActivityIds) {
		// Null or empty input gives an empty list; duplicate ids collapse, and the order follows
		// the HashSet.
		Set<String> collectionSet = new HashSet<String>();
		if (callActivityIds != null && callActivityIds.length() > 0) {
			String[] ids = callActivityIds.split(",");
			for (String id : ids) {
				collectionSet.add(id);
			}
		}
		return new ArrayList<String>(collectionSet);
	}
}
