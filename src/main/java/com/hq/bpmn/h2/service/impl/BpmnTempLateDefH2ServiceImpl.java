/*
 * Business-system side of template and log synchronisation with the workflow server.
 * initTemDefByAppId fetches the app's templates over the web service and rebuilds the local H2
 * template table from them. logDataSynch pushes the local templates, then the process-instance
 * analysis rows and the task analysis rows, each stamped with the app id, through
 * ISynDataToBpmnSystem. receiveBusiLog stores log records pushed to this side.
 */
package com.hq.bpmn.h2.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.SynBpmnLogDataDao;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.h2.dao.BpmnTemplateDefDaoH2;
import com.hq.bpmn.h2.service.IBpmnTempLateDefH2Service;
import com.hq.bpmn.h2.service.ISynDataToBpmnSystem;
import com.hq.bpmn.templatedef.bean.ActBusiLogDomain;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.ActBusiLogDao1;
import com.hq.bpmn.webservice.servicews.IBpmnCommonServiceWs;

/**
 * 业务系统端：内存库中的流程模板，及其与工作流服务端的同步
 */
@Service("bpmnTempLateDefH2Service")
public class BpmnTempLateDefH2ServiceImpl implements IBpmnTempLateDefH2Service {

	@Autowired
	private BpmnTemplateDefDaoH2 bpmnTemplateDefDaoH2;

	@Autowired
	private ActBusiLogDao1 actBusiLogDao1;

	@Autowired
	private SynBpmnLogDataDao synBpmnLogDataDao;

	@Autowired
	private ISynDataToBpmnSystem synDataToBpmnSystem;

	/**
	 * 工作流服务端的Web服务客户端
	 */
	@Autowired
	@Qualifier("bpmnCommonServiceClient")
	private IBpmnCommonServiceWs bpmnCommonServiceWs;

	/**
	 * Always returns true after the batch insert. An exception from the DAO goes to the caller
	 * instead.
	 */
	@Override
	public boolean receiveBusiLog(List<ActBusiLogDomain> busiLogs) {
		actBusiLogDao1.batchAddLogId(busiLogs);
		return true;
	}

	@Override
	public ProcessResult<String> initTemDefByAppId(String appId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// 应用没有模板时，Web服务传回null
		List<BpmnTemplateDef> defs = bpmnCommonServiceWs.initBpmnTemplateDef(appId);
		// Treats a null reply as an empty list, so the table is still rebuilt, now empty.
		if (defs == null) {
			defs = new ArrayList<BpmnTemplateDef>();
		}
		// The table has to exist before old rows are deleted. The deletion comes before the
		// inserts, so the table holds only the newly fetched templates.
		bpmnTemplateDefDaoH2.createTempDefTable();
		bpmnTemplateDefDaoH2.deleteOldData();
		// Rows are inserted one at a time. If one insert throws, the earlier rows stay unless a
		// surrounding transaction rolls them back.
		for (BpmnTemplateDef def : defs) {
			bpmnTemplateDefDaoH2.addBpmnDefTempToH2(def);
		}
		pr.setSuccess(true);
		// The message counts the templates received, and says 0 when the server returned null.
		pr.setMessage("初始化流程模板" + defs.size() + "个");
		return pr;
	}

	@Override
	public ProcessResult<String> logDataSynch(String appId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// The template push result is kept separately, and the log data is still pushed even when
		// the template push fails.
		boolean templateSynched = synDataToBpmnSystem.synchroDataToBpmnSystem(bpmnTemplateDefDaoH2.selectTemplateDef());
		List<PipddeplyAnalyDomain> piData = synBpmnLogDataDao.selectPipdAnalyLogData();
		// Every row gets this system's appId before the push, replacing whatever was read.
		for (PipddeplyAnalyDomain pi : piData) {
			pi.setAppId(appId);
		}
		List<TaskAnalysisDomain> taskData = synBpmnLogDataDao.selectTaskAnalyLogData();
		for (TaskAnalysisDomain task : taskData) {
			task.setAppId(appId);
		}
		// The && stops at the first failure: if the instance push returns false, the task rows are
		// not sent.
		boolean success = synDataToBpmnSystem.logDataSynch(piData) && synDataToBpmnSystem.synTaskanalyData(taskData);
		pr.setSuccess(templateSynched && success);
		// The counts show rows read from the local log, not rows the server accepted. They are
		// reported even when success is false.
		pr.setMessage("同步流程实例" + piData.size() + "个，任务" + taskData.size() + "个");
		return pr;
	}
}
