/*
 * Declares the service contract for delegate records, returning each outcome as a ProcessResult
 * that carries a success flag and, for queries, the found list or object.
 */
package com.hq.bpmn.extras.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.extras.bean.BpmnDelegate;

import java.util.List;

public interface BpmnDelegateService {

	ProcessResult<String> insertBpmnDelegate(BpmnDelegate bpmnDelegate);

	ProcessResult<List<BpmnDelegate>> selectAllBpmnDelegate();

	ProcessResult<List<BpmnDelegate>> queryBpmnDelegate(BpmnDelegate bpmnDelegate);

	ProcessResult<List<BpmnDelegate>> selectAllBpmnDelegateByType(String bpmnType);

	ProcessResult<String> deleteBpmnDelegateById(String id);

	ProcessResult<BpmnDelegate> selectBpmnDelegateById(String id);

	ProcessResult<String> updateBpmnDelegateByBpmnDelegate(BpmnDelegate bpmnDelegate);

	/**
	 * Returns nothing, so callers get no success flag and see failures only as exceptions.
	 */
	void updateBpmnDelegateVersionStateByBpmnDelegate(BpmnDelegate bpmnDelegate);
}
