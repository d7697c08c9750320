/*
 * Describes the privileges on one table for a workflow task. It holds the table's id, display name
 * and database name, four int flags for add, delete, modify and visibility, and a nested list of
 * field-level privileges. It only stores values, and BpmnTaskPrivilege groups instances of it into
 * lists.
 */
package com.hq.bpmn.unify.bean;

import java.util.List;

/**
 * <b>function:</b> 工作流表权限配置信息
 *
 */
public class BpmnTablePrivilege {
	private String id;

	private String tableId; // 信息

	private String tableName; // 信息中文名称

	private String tableDBName; // 系统编码

	private int canNotAdd; // 能否添加（明细表）

	private int canNotDelete; // 能否删除（明细表）能否修改（信息）

	private int canNotModify; // 能否修改（明细表）能能否修改

	/**
	 * An int like the other flags, so it reads 0 until its setter runs.
	 */
	private int canNotVisible;

	/**
	 * Null until set, because no empty list is created here, so readers must handle null.
	 */
	private List<BpmnFieldPrivilege> bpmnFieldPrivilegeList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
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

	public int getCanNotVisible() {
		return canNotVisible;
	}

	public void setCanNotVisible(int canNotVisible) {
		this.canNotVisible = canNotVisible;
	}

	public String getTableDBName() {
		return tableDBName;
	}

	public void setTableDBName(String tableDBName) {
		this.tableDBName = tableDBName;
	}

	public List<BpmnFieldPrivilege> getBpmnFieldPrivilegeList() {
		return bpmnFieldPrivilegeList;
	}

	public void setBpmnFieldPrivilegeList(List<BpmnFieldPrivilege> bpmnFieldPrivilegeList) {
		this.bpmnFieldPrivilegeList = bpmnFieldPrivilegeList;
	}

}
