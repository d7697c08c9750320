/*
 * Describes one action a user can take on a task, either a flow line or a button, along with the
 * task, process instance and process definition it belongs to and two flags about where the action
 * leads. The class only holds values: each field is read and written through its own getter and
 * setter, and no method checks or derives anything, so a caller must fill in whichever ids its
 * consumer reads. Fields never set stay null, the int type stays 0 and both boolean flags stay
 * false.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 任务上可执行的一个操作（流转线或按钮）
 */
public class BpmnProcess {
	/**
	 * 操作标识（流转线id或按钮标识）
	 */
	private String id;

	/**
	 * 操作名称
	 */
	private String name;

	/**
	 * 操作类型
	 */
	private int type;

	/**
	 * 关联记录id（如会签记录id）
	 */
	private String keyId;

	/**
	 * 排序编号
	 */
	private String orderNo;

	/**
	 * 任务id
	 */
	private String taskId;

	/**
	 * 流程实例id
	 */
	private String processInstanceId;

	/**
	 * 流程定义id
	 */
	private String processDefinitionId;

	/**
	 * 流程定义key
	 */
	private String processDefinitionKey;

	/**
	 * 下一步是否是结束节点
	 */
	private boolean connectionEndEvent;

	/**
	 * 下一步是否是自由节点
	 */
	private boolean connectionFreedomNode;

	/**
	 * 按钮调用的js方法
	 */
	private String jsFunction;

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

	/**
	 * The type is a primitive int, so an action whose type was never set reports 0, and a caller
	 * cannot tell "unset" apart from a real type 0.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	/**
	 * The order number is returned as the stored String; if callers order by it as text, "10"
	 * comes before "9" unless they convert it to a number first.
	 */
	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessDefinitionKey() {
		return processDefinitionKey;
	}

	public void setProcessDefinitionKey(String processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	/**
	 * The end-event and free-node flags are stored independently; nothing in this class stops both
	 * from being true or both from being false.
	 */
	public boolean isConnectionEndEvent() {
		return connectionEndEvent;
	}

	public void setConnectionEndEvent(boolean connectionEndEvent) {
		this.connectionEndEvent = connectionEndEvent;
	}

	public boolean isConnectionFreedomNode() {
		return connectionFreedomNode;
	}

	public void setConnectionFreedomNode(boolean connectionFreedomNode) {
		this.connectionFreedomNode = connectionFreedomNode;
	}

	/**
	 * Kept exactly as given; nothing here checks the text.
	 */
	public String getJsFunction() {
		return jsFunction;
	}

	public void setJsFunction(String jsFunction) {
		this.jsFunction = jsFunction;
	}
}
