/*
 * Holds three String properties for a template update. Each getter and setter does no checks, so
 * any value, null included, is stored and returned as given.
 */
package com.hq.bpmn.webservice.po.servicepo;

public class UpdateTemPlateArgumentList {
	
	/**
	 * 部署模板ID
	 */
	private String templateDefId;

	/**
	 * 部署模板原ID
	 */
	private String deploymentBusiId;

	/**
	 * 部署模板状态
	 */
	private String deploymentState;

	public String getTemplateDefId() {
		return templateDefId;
	}

	public void setTemplateDefId(String templateDefId) {
		this.templateDefId = templateDefId;
	}

	public String getDeploymentBusiId() {
		return deploymentBusiId;
	}

	public void setDeploymentBusiId(String deploymentBusiId) {
		this.deploymentBusiId = deploymentBusiId;
	}

	public String getDeploymentState() {
		return deploymentState;
	}

	public void setDeploymentState(String deploymentState) {
		this.deploymentState = deploymentState;
	}

}
