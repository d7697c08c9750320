/*
 * Holds one countersign record: the task it belongs to, its parent record through pId, the
 * handler, who started it, a batch number, start and end times, and an opinion.
 */
package com.hq.bpmn.processinstance.bean;

import java.util.Date;

/**
 * 内部会签记录（运行中与历史会签表的映射类）
 */
public class BpmnCountersign {
	/**
	 * 主键id
	 */
	private String id;

	/**
	 * 会签所在的任务id
	 */
	private String taskId;

	/**
	 * 上级会签记录id
	 */
	private String pId;

	/**
	 * 会签处理人
	 */
	private String assignee;

	/**
	 * 发起会签的人
	 */
	private String startUserId;

	/**
	 * 会签批次号
	 */
	private String bactchNo;

	/**
	 * 开始时间
	 */
	private Date startTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

	/**
	 * 会签意见
	 */
	private String comment;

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

	/**
	 * The accessor names use a lowercase p after get and set, matching the field pId. Renaming
	 * them changes the property name that name-based mappers and serializers use.
	 */
	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getStartUserId() {
		return startUserId;
	}

	public void setStartUserId(String startUserId) {
		this.startUserId = startUserId;
	}

	public String getBactchNo() {
		return bactchNo;
	}

	public void setBactchNo(String bactchNo) {
		this.bactchNo = bactchNo;
	}

	/**
	 * The stored Date objects are returned and kept as they are, not copied.
	 */
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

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
}
