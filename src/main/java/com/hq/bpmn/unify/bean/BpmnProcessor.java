/*
 * Holds one processor entry bound from the JSON array in a task's processor extension. The type
 * string decides how id and name are read, for example department, role or user ids, or variable
 * names. Every field is a plain String with no validation.
 */
package com.hq.bpmn.unify.bean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * <p>
 * 节点处理人配置（任务扩展 processor 字段中 JSON 数组的一项）
 * </p>
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BpmnProcessor {

	/**
	 * 处理人ID（用户、部门或角色ID，多个以逗号分隔）
	 */
	private String id;

	/**
	 * 处理人名称（类型 4 时为流程变量名，多个以逗号分隔）
	 */
	private String name;

	/**
	 * 处理人类型（1 部门、2 角色、3 用户、4 流程变量、5_x 业务规则）
	 */
	private String type;

	/**
	 * 业务表ID（或运行时填入的当前用户）
	 */
	private String tableId;

	/**
	 * 业务字段或节点标识
	 */
	private String key;

	/**
	 * 行号（处理人表达式中的括号编号）
	 */
	private String orderNo;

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

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getOrderNo() {
		return orderNo;
	}

	/**
	 * Kept as a String; nothing here parses it as a number, so ordering by it is left to callers.
	 */
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
}
