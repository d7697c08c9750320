/*
 * Declares the operations on the log increment table and the analysis tables. These are batch save
 * and delete of increment rows, a whole-table delete, lookups of analysis rows by instance or task
 * ids, and reading increment rows by action type.
 */
package com.hq.bpmn.bpmnanalysis.service;

import com.hq.bpmn.bpmnanalysis.bean.BpmnLogIncrease;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;

import java.util.List;

public interface BpmnLogAnalysisService {

	/** 日志增量表-[C] **/
	public int saveBpmnLogAnalysis(List<BpmnLogIncrease> bpmnLogIncreaseList);

	/** 接口-[D]删除日志增量表 **/
	public int deleteBpmnLogAnalysis();

	/** 接口-[D]删除部分日志增量表 **/
	public int deleteBpmnLogAnalysisByIds(List<String> ids);

	/** 接口-[R]查询部分日志分析表数据 **/
	public List<PipddeplyAnalyDomain> listPiPdDeployAnalyDomainByPiIds(List<String> ids);

	/** 接口-[R]查询部分日志分析表数据 **/
	public List<TaskAnalysisDomain> listTaskAnalysisDomainByTaskIds(List<String> ids);

	/** 根据操作类型查询数据 **/
	public List<BpmnLogIncrease> listBpmnLogIncreaseByActionType(int actionType);

}
