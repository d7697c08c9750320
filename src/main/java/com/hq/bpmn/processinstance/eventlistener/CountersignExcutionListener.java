/*
 * Decides the outcome of a multi-instance countersign task. Each time notify runs for one
 * countersign task, it stores that task's vote in a variable named by the task id. The vote is
 * either the assignee's weight from the weight JSON or, without weights, the chosen transition id.
 * isComplete then checks the multi-instance counters against completionConditionSatisfied. Once
 * enough instances are done, completeWithConditions tallies the stored votes of finished sibling
 * tasks plus the current vote against approveCondition, and notify writes bpmnTransitionId as the
 * positive or negative transition.
 */
package com.hq.bpmn.processinstance.eventlistener;

import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.task.Task;

/**
 * 会签监听器
 */

public class CountersignExcutionListener implements TaskListener {

    private static final long serialVersionUID = 1L;
    public static final String PASS="pass";
    public static final String UNPASS="unpass";
    public static final String WAITING="waiting";
    private Expression positiveTransition;//会签通过的情况下
    private Expression negativeTransition;//会签未通过的情况下
    /**
     * JSON object mapping assignee to vote weight, such as {"u1":0.4,"u2":0.6}; when not set,
     * votes are counted one per task instead.
     */
    private Expression weight;//权重（Json）
    /**
     * Text is either a completed-instance ratio such as "0.5" or a count with a suffix such as
     * "2_voteCount"; isComplete handles both forms.
     */
    private Expression  completionConditionSatisfied;//会签完成条件
    /**
     * Threshold text: a minimum sum of weights when weight is set, otherwise a minimum share of
     * positive votes.
     */
    private Expression  approveCondition;//审批条件
    BpmnTaskExtendDao  bpmnTaskExtendDao;
    
    public void setApproveCondition(Expression approveCondition) {
		this.approveCondition = approveCondition;
	}

	public void setCompletionConditionSatisfied(
			Expression completionConditionSatisfied) {
		this.completionConditionSatisfied = completionConditionSatisfied;
	}
    
    public Expression getPositiveTransition() {
		return positiveTransition;
	}
    
    public Expression getNegativeTransition() {
    	return negativeTransition;
	}
    
    public void setWeight(Expression weight){
    	this.weight = weight;
    }

	@Override
    public void notify(DelegateTask delegateTask) {
        // Cast to ActivityExecution so that getActivity and getParentId are available to the
        // helper methods.
        ActivityExecution execution = (ActivityExecution) delegateTask.getExecution();
        String bpmnTransitionId=(String) execution.getVariable("bpmnTransitionId");
        
        Map<String,Object> map=new HashMap<String,Object>();
        //权重
        if(weight!=null){//必填，里面为权重（JSON）转化格式
        	//获取自己任务的assiste
        	String personAssigenmnet = (String) execution.getVariable("personAssigenmnet");
        	// Stays null if the assignee has no entry in the map and the vote is positive, and
        	// null is then what gets stored.
        	String selectedWeight = null;//选择的权重
        	Map<String,String> weightMap = JSONObject.fromObject(weight.getExpressionText());
        	Set<String> key = weightMap.keySet();
			for(String user:key){//look up the weight of the current assignee
				String userWeight = String.valueOf(weightMap.get(user));
				if(!personAssigenmnet.equals(user)){
					continue;
				}else{
					if(weight==null){
						selectedWeight = "0.0";
					}else{
						selectedWeight = userWeight;
					}
					break;
				}
			}
        	
        	// A rejecting vote is stored as weight zero whatever the assignee's entry says.
        	if(!bpmnTransitionId.equals(positiveTransition.getExpressionText())){//如果审批不通过
        		selectedWeight = "0.0";
        	}
        	// Stored under the task id because completeWithConditions reads each vote back using a
        	// finished historic task's id as the variable name.
        	delegateTask.setVariable(delegateTask.getId(), selectedWeight);//将权重存入当前任务数据
        	
        	//确认执行完成后，便判断是否通过或者拒绝
    		boolean completeFlag=isComplete(execution);
    		// While not complete, nothing further is written and the instance waits for more
    		// votes.
    		if(completeFlag){
    			//将bpmnTransitionId依据approveCondition拟为通过或者未通过并传到变量
    			String completeWithConditions = completeWithConditions(execution);
    			if(completeWithConditions.equals(PASS)){
    				map.put("bpmnTransitionId", positiveTransition.getExpressionText().toString());
    				delegateTask.setVariables(map);
    				// Also written on the process instance, so the decided transition is visible
    				// beyond this task's scope.
    				delegateTask.getExecution().getEngineServices().getRuntimeService().setVariables(delegateTask.getProcessInstanceId(), map);
    			}else if(completeWithConditions.equals(UNPASS)){
    				map.put("bpmnTransitionId", negativeTransition.getExpressionText().toString());
					delegateTask.setVariables(map);
					delegateTask.getExecution().getEngineServices().getRuntimeService().setVariables(delegateTask.getProcessInstanceId(), map);
				}
    		}
        }else{
        	// Without weights, the stored vote is the transition id itself, which
        	// completeWithConditions compares with the positive transition.
        	delegateTask.setVariable(delegateTask.getId(), bpmnTransitionId);
        	
        	//确认执行完成后，便判断是否通过或者拒绝
    		boolean completeFlag=isComplete(execution);
    		if(completeFlag){
    			//将bpmnTransitionId依据approveCondition拟为通过或者未通过并传到变量
    			String completeWithConditions = completeWithConditions(execution);
    			// A WAITING result matches neither branch, so bpmnTransitionId keeps whatever
    			// value this task already had.
    			if(completeWithConditions.equals(PASS)){
    				map.put("bpmnTransitionId", positiveTransition.getExpressionText().toString());
    				delegateTask.setVariables(map);
    				delegateTask.getExecution().getEngineServices().getRuntimeService().setVariables(delegateTask.getProcessInstanceId(), map);
    			}else if(completeWithConditions.equals(UNPASS)){
    				map.put("bpmnTransitionId", negativeTransition.getExpressionText().toString());
					delegateTask.setVariables(map);
					delegateTask.getExecution().getEngineServices().getRuntimeService().setVariables(delegateTask.getProcessInstanceId(), map);
				}
    		}
        }
	}

    /**
     * 依据approveCondition判定会签是否审核通过
     * @param execution
     * @return
     */
    private String completeWithConditions(ActivityExecution execution) {
    	PvmActivity pvmActivity = execution.getActivity();
    	TaskService taskService= execution.getEngineServices().getTaskService();
    	Task task = taskService.createTaskQuery().executionId(execution.getId()).singleResult();
    	RuntimeService runtimeService= execution.getEngineServices().getRuntimeService();
    	// Sibling countersign executions share one parent; for each, only finished history tasks
    	// of this activity and process instance are collected.
    	List<Execution> allCountersignExecutions = runtimeService.createExecutionQuery().parentId(execution.getParentId()).list();
    	List<HistoricTaskInstance> historicTaskInstances= new ArrayList<HistoricTaskInstance>();
		for(Execution countersignExecution : allCountersignExecutions){
			List<HistoricTaskInstance> historicTaskInstanceList = execution.getEngineServices().getHistoryService()
					.createHistoricTaskInstanceQuery() 
		            .processDefinitionId(task.getProcessDefinitionId()) 
		            .taskDefinitionKey(pvmActivity.getId())
		            .executionId(countersignExecution.getId())
		            .processInstanceId(task.getProcessInstanceId())
		            .finished() 
		            .list();
			if(historicTaskInstanceList!=null&& historicTaskInstanceList.size()>0){
				historicTaskInstances.addAll(historicTaskInstanceList);
			}
		}
		if(weight!=null){
			//读取已经完成的权重
        	double max = 0;//得票
			// Sums the weights earlier notify calls stored for finished sibling tasks.
			for(HistoricTaskInstance historicTaskInstance:historicTaskInstances){
					String hisTaskId = historicTaskInstance.getId();
					String hisExecutionId = historicTaskInstance.getExecutionId();
					String alredayVote = (String) runtimeService.getVariable(hisExecutionId, hisTaskId);
					if(alredayVote!=null){
						max += Double.valueOf(alredayVote);
					}
			}
			//获取自己任务的assiste
        	String personAssigenmnet = (String) execution.getVariable("personAssigenmnet");
        	String selectedWeight = "0.0";//选择的weight
        	Map<String,String> weightMap = JSONObject.fromObject(weight.getExpressionText());
        	Set<String> key = weightMap.keySet();
			for(String user:key){//look up the weight of the current assignee
				String userWeight = String.valueOf(weightMap.get(user));
				if(!personAssigenmnet.equals(user)){
					continue;
				}else{
					if(weight==null){
						selectedWeight = "0.0";
					}else{
						selectedWeight = userWeight;
					}
					break;
				}
			}
			String bpmnTransitionId=(String) execution.getVariable("bpmnTransitionId");
			if(bpmnTransitionId.equals(positiveTransition.getExpressionText())){
				// The current vote is added here rather than from history. Example: weights
				// {"a":0.4,"b":0.6}, approveCondition "0.5", a approved earlier; b approving gives
				// 1.0 and PASS, b rejecting gives 0.4 and UNPASS.
				max += Double.valueOf(selectedWeight);
        	}else{
        		max += Double.valueOf("0.0");
        	}
          //判定是否条件满足
            if(  max>= Double.valueOf(approveCondition.getExpressionText())){
            	return PASS;
            }else{
            	return UNPASS;
            }
		}else{	
			// With neither weights nor a threshold, no outcome is decided.
			if(approveCondition==null){
				return WAITING;
			}else{
				String approveConditionString = approveCondition.getExpressionText();
            	int max=0;
					for(HistoricTaskInstance historicTaskInstance:historicTaskInstances){
						String hisTaskId = historicTaskInstance.getId();
						String hisExecutionId = historicTaskInstance.getExecutionId();
						String alredayVote = (String) runtimeService.getVariable(hisExecutionId, hisTaskId);
						if(alredayVote!=null&&alredayVote.equals(positiveTransition.getExpressionText())){
							max++;
						}
					}
					String bpmnTransitionId=(String) execution.getVariable("bpmnTransitionId");
					if(bpmnTransitionId!=null&&bpmnTransitionId.equals(positiveTransition.getExpressionText())){
						max++;
					}
				// The +1 counts the current vote added just above. Example: two finished tasks
				// with one positive, current vote positive, approveCondition "0.6": 2/3 ≈ 0.67, so
				// PASS.
				double passRatio=max*1.0/(historicTaskInstances.size()+1);
	            //判定是否条件满足
	            if(  passRatio >= Double.valueOf(approveConditionString)){
	            	return PASS;
	            }else{
	            	return UNPASS;
	            }
				
			}
		}
		
	}
    
    /**
     * 依据completionConditionSatisfied判断会签是否完成
     * @param execution
     * @return
     */
    private boolean isComplete(ActivityExecution execution) {
    	 // Multi-instance counters; the +1 below treats the current task as already completed.
    	 int completeCounter= (int)execution.getVariable("nrOfCompletedInstances");
    	 int instanceOfNumbers=(int)execution.getVariable("nrOfInstances");
    	 if(completionConditionSatisfied.getExpressionText().indexOf("voteCount")>0){
    		 String expressionText=completionConditionSatisfied.getExpressionText();
    		 // Keeps the prefix before the underscore, so "2_voteCount" yields the count "2".
    		 expressionText=expressionText.substring(0,expressionText.indexOf("_"));
    		 // Both sides share the divisor, so this amounts to completed+1 ≥ count. Example:
    		 // count 2 with 3 instances and one completed gives 2/3 ≥ 2/3, which is true.
    		 if(Double.valueOf(((completeCounter+1)*1.0)/instanceOfNumbers)>=Double.valueOf((Double.valueOf(expressionText)/instanceOfNumbers))){
    			 return true; 
    		 }
    	 }else if(Double.valueOf(((completeCounter+1)*1.0)/instanceOfNumbers)>=Double.valueOf(completionConditionSatisfied.getExpressionText()) ){
    		 return true;
    	 }
		return false;
	}
   
}
