package com.hq.bpmn.extras.bean;

import java.util.Date;

/**
 * <p>
 * 流程实例信息（流程实例查询的结果行，属性同 BpmnProcInstInfo）
 * </p>
 *
 */
public class BpmnProcInst {

	/**
	 * 执行ID
	 */
	private String execId;

	/**
	 * 流程实例ID
	 */
	private String piId;

	/**
	 * 业务单据ID
	 */
	private String ticketId;

	/**
	 * 流程标题
	 */
	private String piTitle;

	/**
	 * 流程定义ID
	 */
	private String pdId;

	/**
	 * 流程定义名称
	 */
	private String pdName;

	/**
	 * 流程类别
	 */
	private String pdType;

	/**
	 * 流程类别名称
	 */
	private String pdTypeName;

	/**
	 * 发起人ID
	 */
	private String startUserId;

	/**
	 * 发起人名称
	 */
	private String startUserName;

	/**
	 * 流程开始时间
	 */
	private Date piStartTime;

	/**
	 * 流程开始时间（yyyy-MM-dd HH:mm:ss）
	 */
	private String piStartTimeStr;

	/**
	 * 流程结束时间
	 */
	private Date piEndTime;

	/**
	 * 流程结束时间（yyyy-MM-dd HH:mm:ss）
	 */
	private String piEndTimeStr;

	/**
	 * 流程耗时
	 */
	private double workTime;

	/**
	 * 当前任务ID（多个以逗号分隔）
	 */
	private String taskIds;

	/**
	 * 当前节点标识（多个以逗号分隔）
	 */
	private String actIds;

	/**
	 * 当前任务名称（多个以逗号分隔）
	 */
	private String taskNames;

	/**
	 * 当前候选人ID（多个以逗号分隔）
	 */
	private String candidateUserIds;

	/**
	 * 当前候选人名称（多个以逗号分隔）
	 */
	private String candidateUserNames;

	/**
	 * 流程状态：0 执行中，1 已结束
	 */
	private int processState;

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

	public void setProcessState(int processState) {
		this.processState = processState;
	}
}
