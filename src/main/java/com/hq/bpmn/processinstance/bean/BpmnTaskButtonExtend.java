/*
 * Describes one button configured on a task of a process definition, together with the execution
 * and process instance it is used in. buttonProcessor holds the handler or node setting as a
 * single String that this class never parses. Like the other beans, it only stores values through
 * getter and setter pairs.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 任务上设置的按钮
 */
public class BpmnTaskButtonExtend {
	/**
	 * 流程定义id
	 */
	private String procDefId;

	/**
	 * 任务标识
	 */
	private String taskKey;

	/**
	 * 按钮标识
	 */
	private String buttonKey;

	/**
	 * 按钮名称
	 */
	private String buttonName;

	/**
	 * 按钮处理人/节点配置
	 */
	private String buttonProcessor;

	/**
	 * 发起类型
	 */
	private Integer lunchType;

	/**
	 * 执行id
	 */
	private String executionId;

	/**
	 * 流程实例id
	 */
	private String processInstanceId;

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getButtonKey() {
		return buttonKey;
	}

	public void setButtonKey(String buttonKey) {
		this.buttonKey = buttonKey;
	}

	public String getButtonName() {
		return buttonName;
	}

	public void setButtonName(String buttonName) {
		this.buttonName = buttonName;
	}

	public String getButtonProcessor() {
		return buttonProcessor;
	}

	public void setButtonProcessor(String buttonProcessor) {
		this.buttonProcessor = buttonProcessor;
	}

	/**
	 * Returns null when no launch type was set; unboxing it into an int in that case throws
	 * NullPointerException.
	 */
	public Integer getLunchType() {
		return lunchType;
	}

	public void setLunchType(Integer lunchType) {
		this.lunchType = lunchType;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
}
