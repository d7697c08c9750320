/*
 * Maps one row of the to-read and already-read records: the task and process it came from, the
 * business ticket, the reader, and when and how it was read. The class has only getters and
 * setters, with no validation and no derived values. Both Date fields are stored and handed back
 * as the very objects passed in, without copying.
 */
package com.hq.bpmn.processinstance.bean;

import java.util.Date;

/**
 * 待阅/已阅表的映射类
 */
public class BpmnReading {
	/**
	 * 主键id
	 */
	private String id;

	/**
	 * 任务id
	 */
	private String taskId;

	/**
	 * 任务标识
	 */
	private String taskKey;

	/**
	 * 任务名称
	 */
	private String taskName;

	/**
	 * 流程定义id
	 */
	private String procDefId;

	/**
	 * 流程实例id
	 */
	private String procInstId;

	/**
	 * 工单id(business key)
	 */
	private String ticketId;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 阅办人
	 */
	private String assignee;

	/**
	 * 流程类型
	 */
	private String bpmnType;

	/**
	 * 阅办类型
	 */
	private Integer type;

	/**
	 * 创建时间
	 */
	private Date createTime;

	/**
	 * 阅办时间
	 */
	private Date endTime;

	/**
	 * 阅办意见
	 */
	private String comment;

	/**
	 * 发起人
	 */
	private String lunchUser;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getBpmnType() {
		return bpmnType;
	}

	public void setBpmnType(String bpmnType) {
		this.bpmnType = bpmnType;
	}

	/**
	 * Returns the boxed reading type, which is null until set; unboxing that null into an int
	 * throws NullPointerException, so callers should check it first.
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Returns the stored Date reference itself, so a caller that mutates it also changes this
	 * record; it stays null until the setter is called, and nothing here compares it with
	 * createTime.
	 */
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getLunchUser() {
		return lunchUser;
	}

	public void setLunchUser(String lunchUser) {
		this.lunchUser = lunchUser;
	}
}
