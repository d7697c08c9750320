/*
 * Holds one row of template usage statistics: a deployment id, the template's name and how many
 * process instances it has. Values are set and read only through getters and setters.
 */
package com.hq.bpmn.bpmnanalysis.bean;

/**
 * <p>
 * 流程模板使用频率统计结果
 * </p>
 *
 */
public class HighTemplateAnalysisDomain {

	/**
	 * 流程部署ID
	 */
	private String deploymentId;

	/**
	 * 流程模板名称
	 */
	private String tempName;

	/**
	 * 流程实例数
	 */
	private Integer tempCount;

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public String getTempName() {
		return tempName;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	/**
	 * The count is a boxed Integer, so an unset count is null rather than 0, and unboxing it
	 * without a check throws NullPointerException.
	 */
	public Integer getTempCount() {
		return tempCount;
	}

	public void setTempCount(Integer tempCount) {
		this.tempCount = tempCount;
	}
}
