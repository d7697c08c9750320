/*
 * Plain holder for a template code entry: a code type and name, a parent ID, a numeric type and a
 * sort number, with bare getters and setters.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 流程模板代码的映射类
 */
public class BpmnTempCode {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 代码类型
	 */
	private String codeType;

	/**
	 * 代码名称
	 */
	private String name;

	/**
	 * 上级ID
	 */
	private String pId;

	/**
	 * 类型
	 */
	private Integer type;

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

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	/**
	 * type and orderId are Integer objects, so either may be null when it has not been set.
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}
}
