/*
 * Describes one process instance for analysis: its instance, definition and deployment ids, a
 * status code, the business system id and the year. Rows read from the local log data are passed
 * through logDataSynch in BpmnTempLateDefH2ServiceImpl, which sets appId on each one before
 * pushing the list to the workflow server.
 */
package com.hq.bpmn.bpmnanalysis.bean;

/**
 * <p>
 * 流程实例分析表（act_hq_pipddeplyanaly）的映射类
 * </p>
 *
 */
public class PipddeplyAnalyDomain {

	/**
	 * 流程实例ID
	 */
	private String procInstId;

	/**
	 * 流程定义ID
	 */
	private String procdefId;

	/**
	 * 流程部署ID
	 */
	private String deploymentId;

	/**
	 * 流程实例状态：0 运行中，1 已结束
	 */
	private Integer procInstStatus;

	/**
	 * 业务系统ID
	 */
	private String appId;

	/**
	 * 年度
	 */
	private String year;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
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

	public Integer getProcInstStatus() {
		return procInstStatus;
	}

	/**
	 * The status is a boxed Integer, so it is null until set and is not limited to the two listed
	 * codes.
	 */
	public void setProcInstStatus(Integer procInstStatus) {
		this.procInstStatus = procInstStatus;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * logDataSynch overwrites this on every row with the app id it was called with, so any value
	 * already present is replaced.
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
