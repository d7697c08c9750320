/*
 * Holds one delegation rule: who delegates, to whom, for which process types, between which times,
 * and whether it is enabled. Values are set and read only through getters and setters.
 */
package com.hq.bpmn.extras.bean;

import java.util.Date;

/**
 * <p>
 * 委托规则的映射类
 * </p>
 *
 */
public class BpmnDelegate {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 委托人
	 */
	private String userId;

	/**
	 * 受托人（多个以逗号分隔）
	 */
	private String toUserId;

	/**
	 * 流程类别（多个以逗号分隔）
	 */
	private String bpmnType;

	/**
	 * 委托开始时间
	 */
	private Date startTime;

	/**
	 * 委托结束时间
	 */
	private Date endTime;

	/**
	 * 状态：1 启用，0 停用
	 */
	private Integer state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The comma-joined ids are kept as a single string. Nothing in this class splits or checks
	 * them.
	 */
	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getBpmnType() {
		return bpmnType;
	}

	public void setBpmnType(String bpmnType) {
		this.bpmnType = bpmnType;
	}

	/**
	 * The stored Date is returned itself, so changing it changes the rule's time window.
	 * getEndTime works the same way.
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

	/**
	 * A boxed Integer, so an unset state is null and counts as neither of the two listed values.
	 */
	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
}
