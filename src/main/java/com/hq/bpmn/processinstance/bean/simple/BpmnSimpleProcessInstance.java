/*
 * Maps one row of the simplified process-instance table: the instance id, the definition id, the
 * process category, an integer status and the end time. processStatus is a primitive int, so a
 * status never set reads 0. processEndTime stays null until set and is returned as the same Date
 * object that was stored. No method does more than read or write its field.
 */
package com.hq.bpmn.processinstance.bean.simple;

import java.util.Date;

/**
 * 简版流程实例表的映射类
 */
public class BpmnSimpleProcessInstance {
	/**
	 * 流程实例id
	 */
	private String id;

	/**
	 * 流程定义id
	 */
	private String processDefinitionId;

	/**
	 * 流程类型
	 */
	private String processDefinitionCategory;

	/**
	 * 流程状态
	 */
	private int processStatus;

	/**
	 * 流程结束时间
	 */
	private Date processEndTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessDefinitionCategory() {
		return processDefinitionCategory;
	}

	public void setProcessDefinitionCategory(String processDefinitionCategory) {
		this.processDefinitionCategory = processDefinitionCategory;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public Date getProcessEndTime() {
		return processEndTime;
	}

	public void setProcessEndTime(Date processEndTime) {
		this.processEndTime = processEndTime;
	}
}
