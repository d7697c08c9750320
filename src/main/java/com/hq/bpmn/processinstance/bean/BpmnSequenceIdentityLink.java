/*
 * Pairs a flow-line key with a user id or a group id; nothing here requires exactly one of userId
 * and groupId to be set, so both may be null or both filled.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 流转线上设置的人员/组
 */
public class BpmnSequenceIdentityLink {
	/**
	 * 流转线标识
	 */
	private String sequenceKey;

	/**
	 * 用户id
	 */
	private String userId;

	/**
	 * 组id
	 */
	private String groupId;

	public String getSequenceKey() {
		return sequenceKey;
	}

	public void setSequenceKey(String sequenceKey) {
		this.sequenceKey = sequenceKey;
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
}
