/*
 * Holds the delegation details of a single task: delegator, delegates, process and task ids, task
 * key and name, business key, a status taken from the two constants, and creation and end times.
 */
package com.hq.bpmn.processinstance.bean;

import java.util.Date;

/**
 * 单个任务的委托明细
 */
public class BpmnDelegateDetail {
	/**
	 * 状态：委托待办
	 */
	public static final int TYPE_WAITING_ = 0;

	/**
	 * 状态：委托已办
	 */
	public static final int TYPE_HIS_ = 1;

	/**
	 * 主键id
	 */
	private String id;

	/**
	 * 任务id
	 */
	private String taskId;

	/**
	 * 委托人
	 */
	private String userId;

	/**
	 * 被委托人，多个id逗号分割
	 */
	private String toUserId;

	/**
	 * 流程类型
	 */
	private String bpmnType;

	/**
	 * 流程定义id
	 */
	private String procDefId;

	/**
	 * 流程实例id
	 */
	private String procInstId;

	/**
	 * 任务标识
	 */
	private String taskKey;

	/**
	 * 任务名称
	 */
	private String taskName;

	/**
	 * 工单id(business key)
	 */
	private String ticketId;

	/**
	 * 状态：TYPE_WAITING_ 待办，TYPE_HIS_ 已办
	 */
	private int status;

	/**
	 * 创建时间
	 */
	private Date createTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToUserId() {
		return toUserId;
	}

	/**
	 * Several delegate ids are kept comma-joined in one string. Nothing in this class splits them.
	 */
	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getBpmnType() {
		return bpmnType;
	}

	public void setBpmnType(String bpmnType) {
		this.bpmnType = bpmnType;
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

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	/**
	 * The status is a primitive int that starts at 0, equal to TYPE_WAITING_, so a new detail
	 * reads as waiting until it is set.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Accepts any int. Nothing here limits it to TYPE_WAITING_ or TYPE_HIS_.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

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
}
