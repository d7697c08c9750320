/*
 * Plain data holder for one process instance. It keeps ids, titles, the starting user, start and
 * end times, the current tasks and candidates, and a running or finished state. Its getters and
 * setters only read and write fields, so it does no checking or conversion.
 */
package com.hq.bpmn.extras.bean;

import java.util.Date;

/**
 * 描述：流程实列信息
 *
 */
public class BpmnProcInstInfo {

	private String execId; // 参与流程ID
	/**
	 * The pi and pd fields are independent strings; nothing here ties a piId to its pdId or
	 * pdName.
	 */
	private String piId;
	private String ticketId;
	private String piTitle;
	private String pdId;
	private String pdName;
	private String pdType;
	private String pdTypeName;
	private String startUserId;
	private String startUserName;
	/**
	 * Each time is held twice, as a Date and as a String. Setting one never updates the other, so
	 * a caller who fills the Date must set the String version too if it is shown.
	 */
	private Date piStartTime;
	private String piStartTimeStr;
	private Date piEndTime;
	private String piEndTimeStr;
	/**
	 * A primitive double, so it reads 0.0 until it is set, never null.
	 */
	private double workTime;
	/**
	 * Task, activity and candidate data are each one String, whatever number of entries they
	 * describe. This class sets no separator or format for them.
	 */
	private String taskIds;
	private String actIds;
	private String taskNames;
	private String candidateUserIds;
	private String candidateUserNames;
	/**
	 * An int defaults to 0, so a new instance reads as still running until it is set to 1.
	 */
	private int processState; // 0：执行中、1：已结束

	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public String getPiId() {
		return piId;
	}

	public void setPiId(String piId) {
		this.piId = piId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getPiTitle() {
		return piTitle;
	}

	public void setPiTitle(String piTitle) {
		this.piTitle = piTitle;
	}

	public String getPdId() {
		return pdId;
	}

	public void setPdId(String pdId) {
		this.pdId = pdId;
	}

	public String getPdName() {
		return pdName;
	}

	public void setPdName(String pdName) {
		this.pdName = pdName;
	}

	public String getPdType() {
		return pdType;
	}

	public void setPdType(String pdType) {
		this.pdType = pdType;
	}

	public String getPdTypeName() {
		return pdTypeName;
	}

	public void setPdTypeName(String pdTypeName) {
		this.pdTypeName = pdTypeName;
	}

	public String getStartUserId() {
		return startUserId;
	}

	public void setStartUserId(String startUserId) {
		this.startUserId = startUserId;
	}

	public String getStartUserName() {
		return startUserName;
	}

	public void setStartUserName(String startUserName) {
		this.startUserName = startUserName;
	}

	public Date getPiStartTime() {
		return piStartTime;
	}

	public void setPiStartTime(Date piStartTime) {
		this.piStartTime = piStartTime;
	}

	public String getPiStartTimeStr() {
		return piStartTimeStr;
	}

	public void setPiStartTimeStr(String piStartTimeStr) {
		this.piStartTimeStr = piStartTimeStr;
	}

	public Date getPiEndTime() {
		return piEndTime;
	}

	public void setPiEndTime(Date piEndTime) {
		this.piEndTime = piEndTime;
	}

	public String getPiEndTimeStr() {
		return piEndTimeStr;
	}

	public void setPiEndTimeStr(String piEndTimeStr) {
		this.piEndTimeStr = piEndTimeStr;
	}

	public double getWorkTime() {
		return workTime;
	}

	/**
	 * Accepts any double, including negative values; no unit is enforced here.
	 */
	public void setWorkTime(double workTime) {
		this.workTime = workTime;
	}

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	public String getActIds() {
		return actIds;
	}

	public void setActIds(String actIds) {
		this.actIds = actIds;
	}

	public String getTaskNames() {
		return taskNames;
	}

	public void setTaskNames(String taskNames) {
		this.taskNames = taskNames;
	}

	public String getCandidateUserIds() {
		return candidateUserIds;
	}

	public void setCandidateUserIds(String candidateUserIds) {
		this.candidateUserIds = candidateUserIds;
	}

	public String getCandidateUserNames() {
		return candidateUserNames;
	}

	public void setCandidateUserNames(String candidateUserNames) {
		this.candidateUserNames = candidateUserNames;
	}

	public int getProcessState() {
		return processState;
	}

	/**
	 * Stores any int without checking, so values other than 0 and 1 are kept as given.
	 */
	public void setProcessState(int processState) {
		this.processState = processState;
	}

}
