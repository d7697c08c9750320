/*
 * Inserts a sequence-extension record by handing it to the DAO, with no checks and no return
 * value.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.templatedef.service.BpmnSequenceExtendService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnSequenceExtendServiceImpl implements
		BpmnSequenceExtendService {
	@Autowired
	private BpmnSequenceExtendDao 		BpmnSequenceExtendDao;
	@Override
	public void addSequenceExtend(BpmnSequenceExtend SequenceExtend) {
		BpmnSequenceExtendDao.insertBpmnSequenceExtend(SequenceExtend);
	}

	/**
	 * The field shares its name with its type, and the assignment reaches the field because the
	 * parameter name starts in lower case.
	 */
	public void setBpmnSequenceExtendDao(
			BpmnSequenceExtendDao bpmnSequenceExtendDao) {
		BpmnSequenceExtendDao = bpmnSequenceExtendDao;
	}

}
