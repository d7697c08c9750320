/*
 * Plain data holder for the settings of one task within a process definition, read and written
 * only through its getters and setters. It has no logic of its own: the boolean flags start as
 * false and the strings start as null until a setter runs.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * <p>
 * Bpmn任务表的映射类
 * </p>
 * 
 *
 */
public class BpmnTaskExtend {
	/**
	 * String identifier of this record; null until setId is called, and nothing here checks it for
	 * uniqueness.
	 */
	private String id;
	
	/**
	 * 业务流程定义ID
	 */
	private String processDefinitionId;
	
	/**
	 * 任务标识
	 */
	private String taskKey;
	
	/**
	 * 是否创建子任务
	 */
	private boolean createSubTask;
	
	/**
	 * 任务上设置的自定义按钮
	 */
	private String customButton;
	
	/**
	 * 是否要指定接单人
	 */
	private boolean toBeReceived;
	
	/**
	 * 是否要指定撤单人
	 */
	private boolean toBeRevoked;
	
	/**
	 * 是否要指定退单人
	 */
	private boolean toBeReturned;
	
	/**
	 * 是否是自由节点
	 */
	private boolean toBeFreedomNode;
	
	/**
	 * 是否所有人参与
	 */
	private boolean isEnabledAllUser;
	
	/**
	 * 任务类型
	 */
	private String taskType;
	
	/**
	 * 显示类型
	 */
	private String showType;
	
	/**
	 * 处理人
	 */
	private String processor;
	
	/**
	 * 处理人表达式
	 */
	private String processorExpression;
	
	/**
	 * 是否允许所有人员参与
	 */
	private boolean toBeAllUser;
	
	/**
	 * 候选人分组
	 */
	private String candidateGroup;

	/**
	 * Getter for the field isEnabledAllUser. JavaBeans introspection turns this getter and
	 * setEnabledAllUser into a property named "enabledAllUser". That property is separate from the
	 * "toBeAllUser" flag further down, so setting one leaves the other unchanged.
	 */
	public boolean isEnabledAllUser() {
		return isEnabledAllUser;
	}

	public void setEnabledAllUser(boolean isEnabledAllUser) {
		this.isEnabledAllUser = isEnabledAllUser;
	}

	public boolean isToBeFreedomNode() {
		return toBeFreedomNode;
	}

	public void setToBeFreedomNode(boolean toBeFreedomNode) {
		this.toBeFreedomNode = toBeFreedomNode;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	/**
	 * Task type is kept as free text. Nothing here checks it against a fixed set of values.
	 */
	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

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

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getCustomButton() {
		return customButton;
	}

	public void setCustomButton(String customButton) {
		this.customButton = customButton;
	}

	public boolean isCreateSubTask() {
		return createSubTask;
	}

	public void setCreateSubTask(boolean createSubTask) {
		this.createSubTask = createSubTask;
	}

	public boolean isToBeReceived() {
		return toBeReceived;
	}

	public void setToBeReceived(boolean toBeReceived) {
		this.toBeReceived = toBeReceived;
	}

	public boolean isToBeRevoked() {
		return toBeRevoked;
	}

	public void setToBeRevoked(boolean toBeRevoked) {
		this.toBeRevoked = toBeRevoked;
	}

	public boolean isToBeReturned() {
		return toBeReturned;
	}

	public void setToBeReturned(boolean toBeReturned) {
		this.toBeReturned = toBeReturned;
	}

	/**
	 * Backs the "toBeAllUser" property. It is stored apart from isEnabledAllUser, and any caller
	 * that reads one flag does not see the other.
	 */
	public boolean isToBeAllUser() {
		return toBeAllUser;
	}

	public void setToBeAllUser(boolean toBeAllUser) {
		this.toBeAllUser = toBeAllUser;
	}

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getProcessorExpression() {
		return processorExpression;
	}

	public void setProcessorExpression(String processorExpression) {
		this.processorExpression = processorExpression;
	}

	public String getCandidateGroup() {
		return candidateGroup;
	}

	public void setCandidateGroup(String candidateGroup) {
		this.candidateGroup = candidateGroup;
	}

}
