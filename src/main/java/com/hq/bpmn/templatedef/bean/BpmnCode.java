/*
 * Maps one parameter-code entry: a key, a type, a display name, an optional parent through
 * superId, a department and an order number. Codes can form a tree by pointing superId at another
 * entry's id; the class holds only that id and does no lookup. orderId is an Integer, so it is
 * null when unset, and any sort by it must handle null.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 流程参数代码的映射类
 */
public class BpmnCode {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 代码键
	 */
	private String codeKey;

	/**
	 * 代码类型
	 */
	private String codeType;

	/**
	 * 代码名称
	 */
	private String codeName;

	/**
	 * 上级代码ID
	 */
	private String superId;

	/**
	 * 部门ID
	 */
	private String deptId;

	/**
	 * 顺序号
	 */
	private Integer orderId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCodeKey() {
		return codeKey;
	}

	public void setCodeKey(String codeKey) {
		this.codeKey = codeKey;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public String getSuperId() {
		return superId;
	}

	public void setSuperId(String superId) {
		this.superId = superId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}
}
