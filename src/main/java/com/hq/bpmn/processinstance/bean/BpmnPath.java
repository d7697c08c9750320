/*
 * Holds one step of a process's flow log: the task and execution it belongs to, the assignee,
 * start and end times as text, the duration, the opinion, the sequence flow it left by, the
 * operation, the candidate groups, the parent task key and node details. Every value is set and
 * read through getters and setters, and nothing here derives one field from another.
 */
package com.hq.bpmn.processinstance.bean;

import java.util.List;

/**
 * 流程路径上的一个节点（流转日志）
 */
public class BpmnPath {
	/**
	 * 主键id
	 */
	private String id;

	/**
	 * 任务id
	 */
	private String taskId;

	/**
	 * 任务标识
	 */
	private String taskKey;

	/**
	 * 任务名称
	 */
	private String taskName;

	/**
	 * 流程实例id
	 */
	private String procInstId;

	/**
	 * 执行id
	 */
	private String executionId;

	/**
	 * 处理人
	 */
	private String assignee;

	/**
	 * 处理人名称
	 */
	private String assigneeName;

	/**
	 * 开始时间 yyyy-MM-dd HH:mm:ss
	 */
	private String startTime;

	/**
	 * 结束时间 yyyy-MM-dd HH:mm:ss
	 */
	private String endTime;

	/**
	 * 耗时（毫秒）
	 */
	private long durationInMillis;

	/**
	 * 审批意见
	 */
	private String comment;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * 流转线标识
	 */
	private String sequenceKey;

	/**
	 * 流转线名称
	 */
	private String sequenceName;

	/**
	 * 操作类型
	 */
	private String actionType;

	/**
	 * 操作
	 */
	private String operation;

	/**
	 * 候选组
	 */
	private List<String> candidateGroup;

	/**
	 * 上级任务标识
	 */
	private String parentTaskKey;

	/**
	 * 流程类型
	 */
	private String bpmnType;

	/**
	 * 节点属性
	 */
	private String property;

	/**
	 * 表达式
	 */
	private String expressionText;

	/**
	 * All fields are null, or 0 for durationInMillis, until they are set.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getAssigneeName() {
		return assigneeName;
	}

	public void setAssigneeName(String assigneeName) {
		this.assigneeName = assigneeName;
	}

	/**
	 * The times are kept as text in the yyyy-MM-dd HH:mm:ss pattern. Because that pattern is
	 * fixed-width with the largest unit first, comparing two such strings in character order gives
	 * the same result as comparing the times.
	 */
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * A primitive long, so an unset duration reads as 0. It is not computed from the start and end
	 * strings. For example, a step lasting 90 seconds must be given 90000.
	 */
	public long getDurationInMillis() {
		return durationInMillis;
	}

	public void setDurationInMillis(long durationInMillis) {
		this.durationInMillis = durationInMillis;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSequenceKey() {
		return sequenceKey;
	}

	public void setSequenceKey(String sequenceKey) {
		this.sequenceKey = sequenceKey;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * Returns the stored list itself, or null if it was never set. Adding to it changes this path
	 * node.
	 */
	public List<String> getCandidateGroup() {
		return candidateGroup;
	}

	public void setCandidateGroup(List<String> candidateGroup) {
		this.candidateGroup = candidateGroup;
	}

	public String getParentTaskKey() {
		return parentTaskKey;
	}

	public void setParentTaskKey(String parentTaskKey) {
		this.parentTaskKey = parentTaskKey;
	}

	public String getBpmnType() {
		return bpmnType;
	}

	public void setBpmnType(String bpmnType) {
		this.bpmnType = bpmnType;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	/**
	 * The expression is kept as given text. Nothing here parses or evaluates it.
	 */
	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expressionText) {
		this.expressionText = expressionText;
	}
}
