/*
 * Represents one task on a business ticket, pending or done, carrying the task, process type,
 * target node and timing data that a task list shows. Objects are built either empty or through
 * the six-argument constructor, and every other field is filled through its setter. There is no
 * logic beyond storing values, and the three Date fields hand back the same objects that were
 * stored.
 */
package com.hq.bpmn.processinstance.bean;

import java.util.Date;

/**
 * 工单上的一个任务（待办/已办）
 */
public class BpmnTicket {
	/**
	 * 工单id(business key)
	 */
	private String ticketId;

	/**
	 * 任务id
	 */
	private String taskId;

	/**
	 * 任务名称
	 */
	private String taskName;

	/**
	 * 任务标识
	 */
	private String taskKey;

	/**
	 * 任务描述
	 */
	private String description;

	/**
	 * 流程类型
	 */
	private String bpmnType;

	/**
	 * 流程类型名称
	 */
	private String bpmnTypeName;

	/**
	 * 流程实例id
	 */
	private String procInstId;

	/**
	 * 状态名称（目标节点名称）
	 */
	private String state;

	/**
	 * 状态键值（目标节点标识）
	 */
	private String stateKey;

	/**
	 * 处理人
	 */
	private String assignee;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 任务创建时间
	 */
	private Date createTime;

	/**
	 * 任务完成时间
	 */
	private Date completeTime;

	/**
	 * 流程结束时间
	 */
	private Date procInstEndTime;

	/**
	 * 任务类型
	 */
	private String taskType;

	/**
	 * 流程发起人
	 */
	private String startUserId;

	/**
	 * Leaves every field null, so callers set each value they need through the setters.
	 */
	public BpmnTicket() {
	}

	/**
	 * All six arguments are Strings, so swapping two of them, for example taskName and taskKey,
	 * still compiles but stores the wrong values. bpmnTypeName, procInstId, state, stateKey,
	 * assignee, title, the three times, taskType and startUserId are left null here.
	 */
	public BpmnTicket(String ticketId, String taskId, String taskName, String taskKey, String description, String bpmnType) {
		this.ticketId = ticketId;
		this.taskId = taskId;
		this.taskName = taskName;
		this.taskKey = taskKey;
		this.description = description;
		this.bpmnType = bpmnType;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBpmnType() {
		return bpmnType;
	}

	public void setBpmnType(String bpmnType) {
		this.bpmnType = bpmnType;
	}

	public String getBpmnTypeName() {
		return bpmnTypeName;
	}

	public void setBpmnTypeName(String bpmnTypeName) {
		this.bpmnTypeName = bpmnTypeName;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * stateKey and state are set separately; nothing here keeps the node key and the node name
	 * consistent with each other.
	 */
	public String getStateKey() {
		return stateKey;
	}

	public void setStateKey(String stateKey) {
		this.stateKey = stateKey;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Null until set; nothing here checks it against createTime or procInstEndTime.
	 */
	public Date getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public Date getProcInstEndTime() {
		return procInstEndTime;
	}

	public void setProcInstEndTime(Date procInstEndTime) {
		this.procInstEndTime = procInstEndTime;
	}

	/**
	 * The task type is a String here, while BpmnSimpleTask keeps its task type as an int, so a
	 * value moved between the two needs converting.
	 */
	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getStartUserId() {
		return startUserId;
	}

	public void setStartUserId(String startUserId) {
		this.startUserId = startUserId;
	}
}
