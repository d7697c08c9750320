/*
 * Maps one business field to a display name and to the database column name held in dbName; both
 * are plain Strings, kept exactly as given.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 业务字段的映射类
 */
public class BpmnField {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 字段名称
	 */
	private String name;

	/**
	 * 数据库字段名
	 */
	private String dbName;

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

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
