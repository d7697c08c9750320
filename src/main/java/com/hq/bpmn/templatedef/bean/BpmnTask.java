/*
 * Plain holder for one process node as returned to callers: its key, name and description, plus
 * the node's extension settings. The service fills it from a task or flow element and looks up the
 * extension by definition ID and node key.
 */
package com.hq.bpmn.templatedef.bean;

import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;

/**
 * 流程节点信息
 */
public class BpmnTask {

	/**
	 * 节点标识
	 */
	private String key;

	/**
	 * 节点名称
	 */
	private String name;

	/**
	 * 节点描述
	 */
	private String description;

	/**
	 * 节点扩展信息
	 */
	private BpmnTaskExtend bpmnTaskExtend;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BpmnTaskExtend getBpmnTaskExtend() {
		return bpmnTaskExtend;
	}

	public void setBpmnTaskExtend(BpmnTaskExtend bpmnTaskExtend) {
		this.bpmnTaskExtend = bpmnTaskExtend;
	}
}
