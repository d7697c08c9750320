/*
 * Holds one field-level permission record for a workflow: the record's id, the field's id, display
 * name and database column code, plus three int flags for not editable, not visible and required.
 * It only stores values through getters and setters. Nothing here checks the flag values, so any
 * int is accepted, and an unset flag reads as 0.
 */
package com.hq.bpmn.unify.bean;

/**
 * <b>function:</b> 工作流字段权限信息
 *
 */
public class BpmnFieldPrivilege {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 字段ID
	 */
	private String fieldId;

	/**
	 * 字段中文名称
	 */
	private String fieldName;

	/**
	 * 字段系统编码
	 */
	private String fieldDBName;

	/**
	 * 字段是否不允许修改
	 */
	private int canNotModify;

	/**
	 * 字段是否不允许查看
	 */
	private int canNotVisble;

	/**
	 * 字段是否必填
	 */
	private int mustFillIn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldDBName() {
		return fieldDBName;
	}

	public void setFieldDBName(String fieldDBName) {
		this.fieldDBName = fieldDBName;
	}

	public int getCanNotModify() {
		return canNotModify;
	}

	/**
	 * Stored as given: no range check, and the code gives no meaning to values other than what
	 * callers read back.
	 */
	public void setCanNotModify(int canNotModify) {
		this.canNotModify = canNotModify;
	}

	public int getCanNotVisble() {
		return canNotVisble;
	}

	public void setCanNotVisble(int canNotVisble) {
		this.canNotVisble = canNotVisble;
	}

	public int getMustFillIn() {
		return mustFillIn;
	}

	public void setMustFillIn(int mustFillIn) {
		this.mustFillIn = mustFillIn;
	}
}
