/*
 * Plain holder for a business element node: an ID, a name, a parent ID that links it into a tree,
 * and the business form it belongs to.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 业务要素
 */
public class BusinessElements {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 上级ID
	 */
	private String parentId;

	/**
	 * 业务表单
	 */
	private String busForm;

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getBusForm() {
		return busForm;
	}

	public void setBusForm(String busForm) {
		this.busForm = busForm;
	}
}
