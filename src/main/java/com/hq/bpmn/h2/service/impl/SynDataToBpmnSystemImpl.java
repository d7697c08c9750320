/*
 * Sends template definitions, process-instance analysis rows and task analysis rows to the
 * workflow server through the web-service client. Each method returns true without calling the
 * server when its list is empty, and otherwise returns the server's reply.
 */
package com.hq.bpmn.h2.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.h2.service.ISynDataToBpmnSystem;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.webservice.servicews.IBpmnCommonServiceWs;

/**
 * 业务系统端：通过Web服务把模板与日志数据推送到工作流服务端。
 * 空列表经Web服务到对端时成为null，所以没有数据时不推送
 */
@Service
public class SynDataToBpmnSystemImpl implements ISynDataToBpmnSystem {

	/**
	 * 工作流服务端的Web服务客户端
	 */
	@Autowired
	@Qualifier("bpmnCommonServiceClient")
	private IBpmnCommonServiceWs bpmnCommonServiceWs;

	@Override
	public boolean synchroDataToBpmnSystem(List<BpmnTemplateDef> defList) {
		// The isEmpty check runs first and stops the call. A null list throws
		// NullPointerException, and the other two methods behave the same way.
		return defList.isEmpty() || bpmnCommonServiceWs.synChroData(defList);
	}

	@Override
	public boolean logDataSynch(List<PipddeplyAnalyDomain> defList) {
		return defList.isEmpty() || bpmnCommonServiceWs.synLogData(defList);
	}

	@Override
	public boolean synTaskanalyData(List<TaskAnalysisDomain> defList) {
		return defList.isEmpty() || bpmnCommonServiceWs.synLogTaskData(defList);
	}
}
