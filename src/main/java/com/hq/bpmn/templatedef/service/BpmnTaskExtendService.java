package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;

/**
 * 任务扩展信息服务接口.
 */
public interface BpmnTaskExtendService {

	/**
	 * 新增一条任务扩展信息.
	 *
	 * @param TaskExtend 任务扩展信息
	 */
	void addTaskExtend(BpmnTaskExtend TaskExtend);
}
