/*
 * Maps one entry in the set of available match conditions, each with a numeric type, a code and a
 * display name. type is an Integer and can be null, and the class only stores values.
 */
package com.hq.bpmn.rules.bean;

/**
 * <p>
 * 规则匹配条件的映射类
 * </p>
 *
 */
public class RuleMatchCondition {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 条件类型
	 */
	private Integer type;

	/**
	 * 条件编码
	 */
	private String code;

	/**
	 * 条件名称
	 */
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
