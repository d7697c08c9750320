/*
 * Holds one field-level security setting for a workflow. It ties a process definition id, a task
 * definition key and a runtime role to one field of one table, each identified both by id and by
 * database name. It also carries three int flags for modify, visibility and required fill. It is a
 * plain data holder with no behaviour beyond its accessors.
 */
package com.hq.bpmn.unify.bean;

/**
 * <b>function:</b> 工作流字段安全配置信息
 *
 */
public class BpmnFieldSecu {
	
	public static int FIELD_PRIVILEGE = 1;
	
	private String id;
	
	private String proDefId;
	
	private String taskDefKey;
	
	private String runTimeBpmnRole;
	
	private String tableId; // 信息

	private String tableDBName; // 系统编码

	private String fieldId;
	
	private String fieldDBName;
	
	private int canNotModify; //设置字段查看权限：字段是否不允许修改
	
	private int canNotVisble; //设置字段查看权限：字段是否不允许查看
	
	/**
	 * Like the two flags above, this is a plain int that is 0 until set, and nothing in this class
	 * limits it to any range of values.
	 */
	private int  mustFillIn;
	
	public int getMustFillIn() {
		return mustFillIn;
	}

	public void setMustFillIn(int mustFillIn) {
		this.mustFillIn = mustFillIn;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProDefId() {
		return proDefId;
	}

	public void setProDefId(String proDefId) {
		this.proDefId = proDefId;
	}

	public String getTaskDefKey() {
		return taskDefKey;
	}

	public void setTaskDefKey(String taskDefKey) {
		this.taskDefKey = taskDefKey;
	}

	public String getRunTimeBpmnRole() {
		return runTimeBpmnRole;
	}

	public void setRunTimeBpmnRole(String runTimeBpmnRole) {
		this.runTimeBpmnRole = runTimeBpmnRole;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableDBName() {
		return tableDBName;
	}

	public void setTableDBName(String tableDBName) {
		this.tableDBName = tableDBName;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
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

	public void setCanNotModify(int canNotModify) {
		this.canNotModify = canNotModify;
	}

	public int getCanNotVisble() {
		return canNotVisble;
	}

	public void setCanNotVisble(int canNotVisble) {
		this.canNotVisble = canNotVisble;
	}

	
}
