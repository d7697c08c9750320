/*
 * Inserts a task-extension record by passing it unchanged to the injected DAO; nothing is
 * validated and no result is returned.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.templatedef.service.BpmnTaskExtendService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnTaskExtendServiceImpl implements BpmnTaskExtendService {
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;
	@Override
	public void addTaskExtend(BpmnTaskExtend TaskExtend) {
		bpmnTaskExtendDao.insertBpmnTaskExtend(TaskExtend);
		
	}

	/**
	 * Replaces the DAO that Spring injected into the field.
	 */
	public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
		this.bpmnTaskExtendDao = bpmnTaskExtendDao;
	}

}
