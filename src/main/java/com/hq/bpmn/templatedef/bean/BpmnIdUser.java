/*
 * Maps one user to an id and a display name, with a getter and a setter for each and no other
 * behaviour.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 用户的映射类
 */
public class BpmnIdUser {

	/**
	 * 用户ID
	 */
	private String id;

	/**
	 * 用户名称
	 */
	private String name;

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
}
