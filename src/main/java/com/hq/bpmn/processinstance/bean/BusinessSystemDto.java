/*
 * Holds one node of a business-system tree as a category and a name; the class stores no parent or
 * children, so any tree shape comes from how callers group the nodes.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 业务系统树的节点
 */
public class BusinessSystemDto {
	/**
	 * 业务系统分类
	 */
	private String category;

	/**
	 * 业务系统名称
	 */
	private String name;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
