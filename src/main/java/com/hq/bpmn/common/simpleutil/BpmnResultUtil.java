/*
 * Helpers for workflow results: factories that wrap a code, message, success flag and list in a
 * ProcessResult, and builders that derive a new BpmnSimpleTask from an older one. It also holds
 * checks used before revoke and return: allowed task types, delete reasons, and whether a waiting
 * task directly follows the destination task and, for revoke, whether the user is its assignee.
 */
package com.hq.bpmn.common.simpleutil;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;

import java.util.List;

/**
 * Stateless; every method is static.
 */
public class BpmnResultUtil {
	
	/**
	 * 创建一个任务结果
	 *
	 * @param code 处理代码
	 * @param message 信息
	 * @param success 是否成功
	 * @param resultList 任务返回列表
	 * @return 处理结果
	 */
	public static ProcessResult<List<BpmnBatchCompleteResult>> createProcessResult(String code, String message, boolean success, List<BpmnBatchCompleteResult> resultList) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		pr.setCode(code);
		pr.setMessage(message);
		pr.setSuccess(success);
		pr.setResult(resultList);
		return pr;
	}
	
	public static ProcessResult<List<String>> createProcessResultAsStringList(String code, String message, boolean success, List<String> resultList) {
		ProcessResult<List<String>> pr = new ProcessResult<List<String>>();
		pr.setCode(code);
		pr.setMessage(message);
		pr.setSuccess(success);
		pr.setResult(resultList);
		return pr;
	}
	
	//重新创建一个BpmnSimpleTask，只赋值一些基本信息，不作详细复制
	public static BpmnSimpleTask buildTaskFromOldTask(BpmnSimpleTask oldBpmnSimpleTask,String id,String taskDefinitionKey,String previousTaskId){
		// Only id, definition key and previous task id are set from arguments. Five fields come
		// from the old task; the rest keep their defaults.
		BpmnSimpleTask bpmnSimpleTask = new BpmnSimpleTask();
		bpmnSimpleTask.setId(id);
		bpmnSimpleTask.setTaskDefinitionKey(taskDefinitionKey);
		bpmnSimpleTask.setPreviousTaskId(previousTaskId);
		if(oldBpmnSimpleTask!=null){
			bpmnSimpleTask.setProcessInstanceId(oldBpmnSimpleTask.getProcessInstanceId());
			bpmnSimpleTask.setProcessDefinitionCategory(oldBpmnSimpleTask.getProcessDefinitionCategory());
			bpmnSimpleTask.setProcessDefinitionId(oldBpmnSimpleTask.getProcessDefinitionId());
			bpmnSimpleTask.setBusinesskey(oldBpmnSimpleTask.getBusinesskey());
			bpmnSimpleTask.setTaskType(oldBpmnSimpleTask.getTaskType());
		}else{
			// A null old task still yields a task holding just the three argument fields.
			System.out.println("oldBpmnSimpleTask is null");
		}
		return bpmnSimpleTask;
	}
	
	public static BpmnSimpleTask buildTaskFromOldTask(BpmnSimpleTask oldBpmnSimpleTask,String id,String taskDefinitionKey,String previousTaskId,String createReason,String deleteReason){
		// Reuses the basic builder and adds the two reason fields.
		BpmnSimpleTask bpmnSimpleTask = buildTaskFromOldTask(oldBpmnSimpleTask,id,taskDefinitionKey,previousTaskId);
		bpmnSimpleTask.setCreateReason(createReason);
		bpmnSimpleTask.setDeleteReason(deleteReason);
		return bpmnSimpleTask;
	}
	
	//撤销的条件判断（任务类型为1）
	public static boolean canReturnForRevoke(BpmnSimpleTask bpmnSimpleTask){
		boolean canReturn = false;
		if(bpmnSimpleTask!=null){
			// Revoke is stricter than return: only type 1 passes, while return also accepts 7. A
			// null task gives false.
			if(1 == bpmnSimpleTask.getTaskType()){
				canReturn = true;
			}
		}
		return canReturn;
	}
	
	//回退的条件判断（任务类型为1或7）
	public static boolean canReturnForReturn(BpmnSimpleTask bpmnSimpleTask){
		boolean canReturn = false;
		if(bpmnSimpleTask!=null){
			if(1 == bpmnSimpleTask.getTaskType() || 7 == bpmnSimpleTask.getTaskType()){
				canReturn = true;
			}
		}
		return canReturn;
	}
	
	/**
	  * 判断是否为回退或撤销
	  * @param deleteReason
	  * @return
	  */
	public static boolean isReturn(String deleteReason){
		boolean isReturn = false;
		// Null gives false. Only these two exact strings, the ones JumpTaskCmd uses, count.
		if("returned".equals(deleteReason)||"revoked".equals(deleteReason)){
			isReturn = true;
		}
		return isReturn;
	}
	
	//是否为正常用户任务（任务类型为1或7）
	public static boolean isUserTask(int taskType){
		boolean isUserTask =false;
		// Same type set as canReturnForReturn, checked on a raw int.
		if(1 == taskType || 7 == taskType){
			isUserTask = true;
		}
		return isUserTask;
	}
	
	//撤销条件判断
	public static boolean checkRevokeCondition(BpmnSimpleTask waitingTask,BpmnSimpleTask destinationTask,String userId){
		boolean check = false;
		// Both must hold. Example: the waiting task's previous id is "t1", the destination id is
		// "t1", the assignee is "u1" and userId is "u1", so the result is true. A null destination
		// id or userId throws NullPointerException.
		if(destinationTask.getId().equals(waitingTask.getPreviousTaskId()) && userId.equals(destinationTask.getAssignee())){
			check = true;
		}else{
			System.out.println("撤销条件不满足");
		}
		return check;
	}
	
	//回退条件判断
	public static boolean checkReturnCondition(BpmnSimpleTask waitingTask,BpmnSimpleTask destinationTask){
		boolean check = false;
		// Only the link between the tasks is checked; the user is not.
		if(destinationTask.getId().equals(waitingTask.getPreviousTaskId())){
			check = true;
		}else{
			System.out.println("回退条件不满足");
		}
		return check;
	}
	
	//用户一致判断
	public static boolean checkUserMatch(BpmnSimpleTask destination,String userId){
		boolean check = false;
		// userId must be non-null; a null assignee gives false.
		if(userId.equals(destination.getAssignee())){
			check = true;
		}else{
			System.out.println("用户不匹配");
		}
		return check;
	}
}
