/*
 * Copies one batch of process instance and task changes into the analysis tables through
 * SynBpmnLogDataDao, in a fixed order: insert instances, enrich and insert tasks, update
 * instances, update tasks. All four steps run in one transaction, and any exception, checked or
 * not, rolls back everything written by the call.
 */
package com.hq.bpmn.bpmnanalysis.service.impl;

import com.hq.bpmn.bpmnanalysis.bean.PiAndTaskListDomain;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.SynBpmnLogDataDao;
import com.hq.bpmn.bpmnanalysis.service.ISynBpmnLogDataService;
import com.hq.bpmn.common.util.ActivitiHelper;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 
* @ClassName: SynBpmnLogDataServiceImpl 
 */
@Service
public class SynBpmnLogDataServiceImpl implements ISynBpmnLogDataService {
	@Autowired
	private SynBpmnLogDataDao synBpmnLogDataDao;
	
	@Override
	@Transactional(rollbackFor=Exception.class)
	public void synLogData(PiAndTaskListDomain piAndTaskListDomain) {
		for(PipddeplyAnalyDomain p : piAndTaskListDomain.getInsertPiData()) {
			synBpmnLogDataDao.insertProcInsLogeData(p);
		}
		
		ArrayList<TaskAnalysisDomain> insertTaskDataLog = piAndTaskListDomain.getInsertTaskData();
		
		// Called on the whole insert list before the insert loop, so whatever it sets on the tasks
		// is part of each inserted row.
		ActivitiHelper.addNodeNameAndDeploymentId(insertTaskDataLog);
		
		for(TaskAnalysisDomain t : insertTaskDataLog) {
			// Duration is set only for tasks with an end time, as end minus start getTime()
			// values; for example, 10000 and 4000 give 6000. Tasks without an end time keep their
			// existing duration.
			if (t.getEndTime() != null) {
				//时间差值
				long l = t.getEndTime().getTime() - t.getStartTime().getTime();
				t.setDuration(l);
			}
			synBpmnLogDataDao.insertTaskLogData(t);
		}
		
		for(PipddeplyAnalyDomain up : piAndTaskListDomain.getUpdatePiData()) {
			synBpmnLogDataDao.updatePiLogData(up);
		}
		
		for(TaskAnalysisDomain ut : piAndTaskListDomain.getUpdateTaskData()) {
			// Same duration rule as for inserted tasks, so updated rows that carry an end time get
			// a freshly computed duration.
			if (ut.getEndTime() != null) {
				//时间差值
				long l = ut.getEndTime().getTime() - ut.getStartTime().getTime();
				ut.setDuration(l);
			}
			synBpmnLogDataDao.updateTaskLogData(ut);
		}
		
		
	}
}
