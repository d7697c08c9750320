/*
 * Adds the process definition id, key and version and the execution id to the ticket task,
 * inheriting every BpmnTicket field and accessor. Only the implicit no-argument constructor exists
 * here, so the six-argument BpmnTicket constructor cannot be used and all values are set through
 * setters.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 带流程定义与执行信息的工单任务（导入历史数据、查询流程定义信息时使用）
 */
public class BpmnTicketExtend extends BpmnTicket {
	/**
	 * 流程定义id
	 */
	private String procDefId;

	/**
	 * 流程定义key
	 */
	private String procDefKey;

	/**
	 * 流程定义版本
	 */
	private int procDefVersion;

	/**
	 * 执行id
	 */
	private String executionId;

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	/**
	 * The version is a primitive int, so an object whose version was never set reads 0.
	 */
	public int getProcDefVersion() {
		return procDefVersion;
	}

	public void setProcDefVersion(int procDefVersion) {
		this.procDefVersion = procDefVersion;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}
}
