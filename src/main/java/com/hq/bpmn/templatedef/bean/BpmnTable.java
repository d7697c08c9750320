/*
 * Plain holder for a business table record: a key, a display name and the table's name in the
 * database, with bare getters and setters.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 业务表的映射类
 */
public class BpmnTable {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 表名称
	 */
	private String name;

	/**
	 * 数据库表名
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
