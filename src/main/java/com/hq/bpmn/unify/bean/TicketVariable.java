/*
 * Holds one name/value pair submitted with a ticket, both kept as unchecked strings.
 */
package com.hq.bpmn.unify.bean;

/**
 * <p>
 * 票据提交时携带的流程变量（名称/值）
 * </p>
 *
 */
public class TicketVariable {

	/**
	 * 变量名称
	 */
	private String name;

	/**
	 * 变量值
	 */
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
