/*
 * Plain holder for one category node in a tree. Each row points at its parent through pId, where
 * "#" marks the root, and also carries a sort number, a leaf flag, a process key, a department and
 * a batch type. The getters and setters only store and return fields; they do no checks.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 流程种类的映射类
 */
public class BpmnTempCategory {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 流程种类
	 */
	private String category;

	/**
	 * 种类名称
	 */
	private String name;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * 上级种类，"#"为根
	 */
	private String pId;

	/**
	 * 顺序号
	 */
	private Integer orderId;

	/**
	 * 是否叶子节点，"1"是，"0"否
	 */
	private String leafNode;

	/**
	 * 流程定义标识
	 */
	private String pdKey;

	/**
	 * 批量类型，0为全版，1为简版
	 */
	private int batchType;

	/**
	 * 部门ID
	 */
	private String deptId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}

	public String getLeafNode() {
		return leafNode;
	}

	public void setLeafNode(String leafNode) {
		this.leafNode = leafNode;
	}

	public String getPdKey() {
		return pdKey;
	}

	public void setPdKey(String pdKey) {
		this.pdKey = pdKey;
	}

	/**
	 * batchType is a primitive int, so an unset value reads as 0, the full-version mode.
	 */
	public int getBatchType() {
		return batchType;
	}

	public void setBatchType(int batchType) {
		this.batchType = batchType;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
}
