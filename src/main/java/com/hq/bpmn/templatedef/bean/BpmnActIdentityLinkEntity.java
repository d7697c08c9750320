/*
 * Maps one identity-link row that ties a candidate user or group to a task or a process instance.
 * The link type is a free String, and nothing here checks it. Nothing requires exactly one of
 * userId and groupId to be set, or exactly one of taskId and procInstId, so a caller reading a row
 * should check which of each pair is null.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 流程身份关联（候选用户、候选组）的映射类
 */
public class BpmnActIdentityLinkEntity {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 关联类型，如 candidate
	 */
	private String type;

	/**
	 * 用户ID
	 */
	private String userId;

	/**
	 * 组ID
	 */
	private String groupId;

	/**
	 * 任务ID
	 */
	private String taskId;

	/**
	 * 流程实例ID
	 */
	private String procInstId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}
}
