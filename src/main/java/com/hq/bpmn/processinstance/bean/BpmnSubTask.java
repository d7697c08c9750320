/*
 * Plain holder for one sub-task linked to a parent task by parentTaskId, with its assignee, name,
 * owner, an execution sequence and two flags. Every field is a String, including the flags and the
 * sequence, so their values are whatever text callers store.
 */
package com.hq.bpmn.processinstance.bean;

public class BpmnSubTask {

	private String taskId;

	private String parentTaskId;

	private String subTaskAssignee;

	private String subTaskName;

	private String subTaskOwner;

	private String executionSequence;

	private String isProxy;

	private String isExecution;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getExecutionSequence() {
		return executionSequence;
	}

	public void setExecutionSequence(String executionSequence) {
		this.executionSequence = executionSequence;
	}

	/**
	 * These accessors keep the "is" prefix inside get/set names, so bean tools see the properties
	 * as "isExecution" and, below, "isProxy".
	 */
	public String getIsExecution() {
		return isExecution;
	}

	public void setIsExecution(String isExecution) {
		this.isExecution = isExecution;
	}

	public String getIsProxy() {
		return isProxy;
	}

	public void setIsProxy(String isProxy) {
		this.isProxy = isProxy;
	}

	public String getParentTaskId() {
		return parentTaskId;
	}

	public void setParentTaskId(String parentTaskId) {
		this.parentTaskId = parentTaskId;
	}

	public String getSubTaskAssignee() {
		return subTaskAssignee;
	}

	public void setSubTaskAssignee(String subTaskAssignee) {
		this.subTaskAssignee = subTaskAssignee;
	}

	public String getSubTaskName() {
		return subTaskName;
	}

	public void setSubTaskName(String subTaskName) {
		this.subTaskName = subTaskName;
	}

	public String getSubTaskOwner() {
		return subTaskOwner;
	}

	public void setSubTaskOwner(String subTaskOwner) {
		this.subTaskOwner = subTaskOwner;
	}

}
