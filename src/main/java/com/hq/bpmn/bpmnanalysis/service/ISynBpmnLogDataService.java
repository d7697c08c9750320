/*
 * Declares the call that copies one batch of instance and task log changes into the analysis
 * store.
 */
package com.hq.bpmn.bpmnanalysis.service;

import com.hq.bpmn.bpmnanalysis.bean.PiAndTaskListDomain;

/** 
* @ClassName: ISynBpmnLogDataService 
* @Description: 同步日志增量表数据到分析库接口
 */
public interface ISynBpmnLogDataService {
	public void synLogData(PiAndTaskListDomain piAndTaskListDomain);
}
