/*
 * Holds one table-level security setting for a workflow. It ties a process definition id, a task
 * definition key and a runtime role to one table, identified by id and by database name. It adds
 * int flags for add, delete, modify and visibility. It mirrors BpmnFieldSecu at table rather than
 * field grain and has no logic beyond its accessors.
 */
package com.hq.bpmn.unify.bean;

/**
 * <b>function:</b> 工作流表安全配置信息
 *
 */
public class BpmnTableSecu {
	
	public static int TABLE_PRIVILEGE = 0;
	
	private String id;
	
	private String proDefId;
	
	private String taskDefKey;
	
	private String runTimeBpmnRole;
	
	private String tableId; // 信息

	private String tableDBName; // 系统编码
	
	private int canNotAdd; // 能否添加（明细表）
	
	private int canNotDelete; // 能否删除（明细表）能否修改（信息）
	
	private int canNotModify; // 能否修改（明细表）能能否修改
	
	/**
	 * Spelled canNotVisble as in BpmnFieldSecu, while BpmnTablePrivilege uses canNotVisible, so
	 * code that copies values between these classes must map the names by hand.
	 */
	private int canNotVisble;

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

	public int getCanNotAdd() {
		return canNotAdd;
	}

	public void setCanNotAdd(int canNotAdd) {
		this.canNotAdd = canNotAdd;
	}

	public int getCanNotDelete() {
		return canNotDelete;
	}

	public void setCanNotDelete(int canNotDelete) {
		this.canNotDelete = canNotDelete;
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
