/*
 * Summarises one process instance a user started: the ticket, instance and definition ids, start
 * and end times already formatted as text, and an end flag. The end flag is stored separately from
 * endTime, and nothing here keeps the two consistent, so a caller must set both. An unset end flag
 * reads false, and the time strings are not parsed or checked against their pattern.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 用户发起的一个流程实例
 */
public class ProcessInstanceDto {
	/**
	 * 工单id(business key)
	 */
	private String ticketId;

	/**
	 * 流程实例id
	 */
	private String piId;

	/**
	 * 流程定义id
	 */
	private String pdId;

	/**
	 * 开始时间 yyyy-MM-dd HH:mm:ss
	 */
	private String startTime;

	/**
	 * 结束时间 yyyy-MM-dd HH:mm:ss
	 */
	private String endTime;

	/**
	 * 是否已结束
	 */
	private boolean end;

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getPiId() {
		return piId;
	}

	public void setPiId(String piId) {
		this.piId = piId;
	}

	public String getPdId() {
		return pdId;
	}

	public void setPdId(String pdId) {
		this.pdId = pdId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}
}
