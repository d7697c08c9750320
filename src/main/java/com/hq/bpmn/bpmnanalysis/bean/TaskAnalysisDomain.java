/*
 * Describes one task for analysis: its process ids, assignee, node, status, start and end times,
 * duration, business system id and year. logDataSynch in BpmnTempLateDefH2ServiceImpl reads these
 * rows, sets appId on each one, and passes them to synTaskanalyData to be sent to the workflow
 * server.
 */
package com.hq.bpmn.bpmnanalysis.bean;

import java.util.Date;

/**
 * <p>
 * 任务分析表（act_hq_taskanaly）的映射类
 * </p>
 *
 */
public class TaskAnalysisDomain {

	/**
	 * 流程实例ID
	 */
	private String procinstId;

	/**
	 * 流程定义ID
	 */
	private String procdefId;

	/**
	 * 流程部署ID
	 */
	private String deploymentId;

	/**
	 * 办理人
	 */
	private String assignee;

	/**
	 * 节点标识
	 */
	private String actId;

	/**
	 * 节点名称
	 */
	private String actName;

	/**
	 * 任务状态：0 未完成，1 已完成
	 */
	private Integer taskType;

	/**
	 * 开始时间
	 */
	private Date startTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

	/**
	 * 耗时（毫秒）
	 */
	private Long duration;

	/**
	 * 业务系统ID
	 */
	private String appId;

	/**
	 * 年度
	 */
	private String year;

	/**
	 * The property name here is procinstId, with a lowercase i, while PipddeplyAnalyDomain uses
	 * procInstId. Code that maps properties by name has to use each class's own spelling.
	 */
	public String getProcinstId() {
		return procinstId;
	}

	public void setProcinstId(String procinstId) {
		this.procinstId = procinstId;
	}

	public String getProcdefId() {
		return procdefId;
	}

	public void setProcdefId(String procdefId) {
		this.procdefId = procdefId;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getActId() {
		return actId;
	}

	public void setActId(String actId) {
		this.actId = actId;
	}

	public String getActName() {
		return actName;
	}

	public void setActName(String actName) {
		this.actName = actName;
	}

	public Integer getTaskType() {
		return taskType;
	}

	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so a caller that changes it also changes
	 * this object. getEndTime behaves the same way.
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
	 * The duration is stored apart from startTime and endTime. Nothing in this class computes it
	 * from them or checks that they agree.
	 */
	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * logDataSynch sets this on every row just before the push, replacing any earlier value.
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
