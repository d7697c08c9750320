/*
 * Maps one row of the simplified task table, combining the task's own data with the process
 * instance, definition, category and business key it belongs to. previousTaskId links a task to an
 * earlier one, so callers can follow a chain of tasks by looking up each previous id in turn; the
 * class itself does no lookup. Every member is a plain getter or setter, with no validation and no
 * defaults beyond Java's, and Date values are stored and returned without copying.
 */
package com.hq.bpmn.processinstance.bean.simple;

import java.util.Date;

/**
 * 简版任务表的映射类
 */
public class BpmnSimpleTask {
	/**
	 * 任务id
	 */
	private String id;

	/**
	 * 流程实例id
	 */
	private String processInstanceId;

	/**
	 * 流程定义id
	 */
	private String processDefinitionId;

	/**
	 * 流程类型
	 */
	private String processDefinitionCategory;

	/**
	 * 工单id(business key)
	 */
	private String businesskey;

	/**
	 * 上一任务id
	 */
	private String previousTaskId;

	/**
	 * 任务标识
	 */
	private String taskDefinitionKey;

	/**
	 * 任务名称
	 */
	private String name;

	/**
	 * 处理人
	 */
	private String assignee;

	/**
	 * 持有人
	 */
	private String owner;

	/**
	 * 任务类型
	 */
	private int taskType;

	/**
	 * 创建原因
	 */
	private String createReason;

	/**
	 * 结束原因
	 */
	private String deleteReason;

	/**
	 * 审批意见
	 */
	private String message;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * 创建时间
	 */
	private Date createTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

	/**
	 * 执行id
	 */
	private String executionId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessDefinitionCategory() {
		return processDefinitionCategory;
	}

	public void setProcessDefinitionCategory(String processDefinitionCategory) {
		this.processDefinitionCategory = processDefinitionCategory;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	/**
	 * Holds only the id, and is null when none was set; resolving it to a task is up to the
	 * caller.
	 */
	public String getPreviousTaskId() {
		return previousTaskId;
	}

	public void setPreviousTaskId(String previousTaskId) {
		this.previousTaskId = previousTaskId;
	}

	public String getTaskDefinitionKey() {
		return taskDefinitionKey;
	}

	public void setTaskDefinitionKey(String taskDefinitionKey) {
		this.taskDefinitionKey = taskDefinitionKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * A primitive int that defaults to 0, so a task type never set cannot be told apart from a
	 * real type 0; BpmnTicket keeps its task type as a String instead.
	 */
	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	/**
	 * createReason and deleteReason are free text, stored as given and never interpreted by this
	 * class.
	 */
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Both times are kept as the caller's Date objects; endTime stays null until set, and nothing
	 * here checks that it is not earlier than createTime.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}
}
