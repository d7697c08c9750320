/*
 * Declares calls on a single BPMN execution: setting and cancelling a pretend end node, listing
 * the preceding actions as BpmnSequenceExtend entries for a given process, and listing the
 * variables already set. Each call takes a BpmnExecutionInfo and answers inside a ProcessResult.
 */
package com.hq.bpmn.unify.service.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.unify.bean.BpmnVariable;

import java.util.List;

public interface UnifyServiceSimple {


	/**
	 * 设置假的流程结束结点
	 * 
	 * @param executionInfo
	 * @return
	 */
	ProcessResult<String> pretendFinishProcess(BpmnExecutionInfo executionInfo);
	/**
	 * 取消设置假的流程结束节点
	 * @param executionInfo
	 * @return
	 */
	ProcessResult<String> cancelPretendFinishProcess(BpmnExecutionInfo executionInfo);
	/**
	 * 查询出前向节点
	 * 
	 * @param executionInfo
	 * @param bpmnProcess
	 * @return
	 */
	ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(BpmnExecutionInfo executionInfo, BpmnProcess bpmnProcess);
	
	/**
	 * 查询出所有的已经设置好的bpmn变量值
	 * @param executionInfo
	 * @return
	 */
	ProcessResult<List<BpmnVariable>> queryBpmnVariable(BpmnExecutionInfo executionInfo);
}
