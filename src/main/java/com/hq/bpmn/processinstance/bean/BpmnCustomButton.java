/*
 * Holds one custom button definition: key, name, sort order, type, the JavaScript function it
 * calls and the department it belongs to.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * 自定义按钮表的映射类
 */
public class BpmnCustomButton {
	/**
	 * 主键id
	 */
	private String id;

	/**
	 * 按钮标识
	 */
	private String buttonKey;

	/**
	 * 按钮名称
	 */
	private String buttonName;

	/**
	 * 按钮排序
	 */
	private Integer buttonOrder;

	/**
	 * 按钮类型
	 */
	private Integer buttonType;

	/**
	 * 按钮调用的js方法
	 */
	private String jsFunction;

	/**
	 * 所属部门id
	 */
	private String deptId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getButtonKey() {
		return buttonKey;
	}

	public void setButtonKey(String buttonKey) {
		this.buttonKey = buttonKey;
	}

	public String getButtonName() {
		return buttonName;
	}

	public void setButtonName(String buttonName) {
		this.buttonName = buttonName;
	}

	/**
	 * A boxed Integer that is null when unset, so sorting buttons by order has to place or reject
	 * nulls.
	 */
	public Integer getButtonOrder() {
		return buttonOrder;
	}

	public void setButtonOrder(Integer buttonOrder) {
		this.buttonOrder = buttonOrder;
	}

	/**
	 * No codes for the button type are defined in this class. The value is stored as given.
	 */
	public Integer getButtonType() {
		return buttonType;
	}

	public void setButtonType(Integer buttonType) {
		this.buttonType = buttonType;
	}

	/**
	 * Holds the function name as plain text. Nothing in this class checks it against any script.
	 */
	public String getJsFunction() {
		return jsFunction;
	}

	public void setJsFunction(String jsFunction) {
		this.jsFunction = jsFunction;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
}
