/*
 * Carries one task statistic, returned in lists by the IRankingListAnalysisDao ranking queries:
 * the node and template it belongs to, a task status code, a task count and a duration in
 * milliseconds. Which fields are filled depends on the query that builds the object.
 */
package com.hq.bpmn.bpmnanalysis.bean;

/**
 * <p>
 * 流程任务统计结果（任务排行榜、节点任务数）
 * </p>
 *
 */
public class ProinsTaskAnalysisDomain {

	/**
	 * 节点标识
	 */
	private String actId;

	/**
	 * 节点名称
	 */
	private String actName;

	/**
	 * 流程部署ID
	 */
	private String deploymentId;

	/**
	 * 任务状态：0 未完成，1 已完成
	 */
	private Integer taskType;

	/**
	 * 流程模板名称
	 */
	private String tempName;

	/**
	 * 任务数
	 */
	private Integer taskCount;

	/**
	 * 耗时（毫秒）
	 */
	private Long duration;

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

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	/**
	 * The status is a boxed Integer, so it is null when a query does not select it.
	 */
	public Integer getTaskType() {
		return taskType;
	}

	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}

	public String getTempName() {
		return tempName;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	/**
	 * Count and duration are boxed types and stay null when unset, so sorting or summing them
	 * needs a null check first.
	 */
	public Integer getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(Integer taskCount) {
		this.taskCount = taskCount;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}
}
