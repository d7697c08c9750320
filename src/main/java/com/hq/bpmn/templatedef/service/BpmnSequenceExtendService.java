package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;

/**
 * 连线扩展信息服务接口.
 */
public interface BpmnSequenceExtendService {

	/**
	 * 新增一条连线扩展信息.
	 *
	 * @param SequenceExtend 连线扩展信息
	 */
	void addSequenceExtend(BpmnSequenceExtend SequenceExtend);
}
