/*
 * Holds one declared process variable for a process definition: its own id, the owning
 * definition's id, the variable name and a description, with plain accessors and no checks.
 */
package com.hq.bpmn.unify.bean;

/**
 * <p>
 * 流程定义的参数池（流程变量定义）
 * </p>
 *
 */
public class BpmnVariable {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 流程定义ID
	 */
	private String proDefId;

	/**
	 * 变量名称
	 */
	private String name;

	/**
	 * 变量描述
	 */
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProDefId() {
		return proDefId;
	}

	/**
	 * Links the variable to its process definition; nothing here checks that the id exists.
	 */
	public void setProDefId(String proDefId) {
		this.proDefId = proDefId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
