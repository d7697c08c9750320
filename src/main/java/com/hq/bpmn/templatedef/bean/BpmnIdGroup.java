/*
 * Maps one user group, which is a department when type is "1" and a role when it is "2". Because
 * type is a String, it should be compared with equals against "1" or "2" rather than parsed as a
 * number.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 用户组（部门、角色）的映射类
 */
public class BpmnIdGroup {

	/**
	 * 组ID
	 */
	private String id;

	/**
	 * 组名称
	 */
	private String name;

	/**
	 * 组类型，"1"为部门，"2"为角色
	 */
	private String type;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
