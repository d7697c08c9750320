/*
 * Maps one deployment resource: its name, the deployment it belongs to, and its raw content as a
 * byte array.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 流程部署资源的映射类
 */
public class BpmnActResourceEntity {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 资源名称
	 */
	private String name;

	/**
	 * 部署ID
	 */
	private String deploymentId;

	/**
	 * 资源内容
	 */
	private byte[] bytes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this entity;
	 * setBytes likewise keeps the caller's array, and the value is null when no content was set.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
