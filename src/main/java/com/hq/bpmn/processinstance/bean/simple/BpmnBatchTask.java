/*
 * Carries the state of one batch task operation: the acting user, the process type, the current
 * and ended tasks, whether the process finished, the reasons, the target task key and a message.
 * Each value is set and read only through plain accessors.
 */
package com.hq.bpmn.processinstance.bean.simple;

import java.util.List;

public class BpmnBatchTask {
	
	private String userId;
	
	private String bpmnType;
	
	/**
	 * Both task lists stay null until they are set. Callers must check for null before they
	 * iterate.
	 */
	private List<BpmnSimpleTask> currentTaskList;
	
	private List<BpmnSimpleTask> endTaskList;
	
	private boolean finishProcess;
	
	/**
	 * This is an int, not a boolean, and its default is 0. The code here does not limit what
	 * values it may take.
	 */
	private int hasTaskCandidate;
	
	private String createReason;
	
	private String deleteReason;
	
	private String destinationTaskDefKey;
	
	private String description;
	
	private String message;
	
	

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<BpmnSimpleTask> getCurrentTaskList() {
		return currentTaskList;
	}

	/**
	 * Stores the caller's list reference as it is. Any later change the caller makes to that list
	 * is visible through getCurrentTaskList.
	 */
	public void setCurrentTaskList(List<BpmnSimpleTask> currentTaskList) {
		this.currentTaskList = currentTaskList;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBpmnType() {
		return bpmnType;
	}

	public void setBpmnType(String bpmnType) {
		this.bpmnType = bpmnType;
	}

	public boolean isFinishProcess() {
		return finishProcess;
	}

	public void setFinishProcess(boolean finishProcess) {
		this.finishProcess = finishProcess;
	}

	public int getHasTaskCandidate() {
		return hasTaskCandidate;
	}

	public void setHasTaskCandidate(int hasTaskCandidate) {
		this.hasTaskCandidate = hasTaskCandidate;
	}

	public String getCreateReason() {
		return createReason;
	}

	public void setCreateReason(String createReason) {
		this.createReason = createReason;
	}

	public String getDeleteReason() {
		return deleteReason;
	}

	public void setDeleteReason(String deleteReason) {
		this.deleteReason = deleteReason;
	}

	public String getDestinationTaskDefKey() {
		return destinationTaskDefKey;
	}

	public void setDestinationTaskDefKey(String destinationTaskDefKey) {
		this.destinationTaskDefKey = destinationTaskDefKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<BpmnSimpleTask> getEndTaskList() {
		return endTaskList;
	}

	/**
	 * Like the current-task setter, this keeps the passed reference without copying it.
	 */
	public void setEndTaskList(List<BpmnSimpleTask> endTaskList) {
		this.endTaskList = endTaskList;
	}
	

}
