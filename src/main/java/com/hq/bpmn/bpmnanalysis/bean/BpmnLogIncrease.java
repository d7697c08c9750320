/*
 * Plain row object for one entry of the log increment table: a record id, the id of the changed
 * process instance or task, and int codes for data type, action type and mode, all set and read
 * through getters and setters.
 */
package com.hq.bpmn.bpmnanalysis.bean;

/**
 * <p>
 * 日志增量表（act_hq_logincranaly）的映射类
 * </p>
 *
 */
public class BpmnLogIncrease {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 数据ID（流程实例ID或任务ID）
	 */
	private String dataId;

	/**
	 * 数据类型：1 流程实例，2 任务
	 */
	private int dataType;

	/**
	 * 操作类型：1 新增，3 修改
	 */
	private int actionType;

	/**
	 * 模式
	 */
	private int mode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	/**
	 * The field is a primitive int, so a row whose type was never set returns 0, which is not one
	 * of the listed codes.
	 */
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
