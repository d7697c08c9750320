/*
 * Declares the operations a caller can run on BPMN tasks and processes: batch revoke and return
 * keyed by user, bpmnType and a ticketIds string, moving an execution to a destination node,
 * one-step completion, and single or batch deletion. Batch operations answer with a list of
 * BpmnBatchCompleteResult inside a ProcessResult, and single ones with a String result.
 */
package com.hq.bpmn.unify.service.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;

import java.util.List;

public interface FreeBpmnServiceSimple {

	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId, String bpmnType,
			String ticketIds, String variable);

	public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType,
			String ticketIds, String variable);

	/**
	 * Only this method, changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser and
	 * oneStepComplete declare BpmnException.
	 */
	public ProcessResult<String> extractBpmnProcessToDestinationNode(BpmnExecutionInfo bpmnExecutionInfo,
			boolean isDelete) throws BpmnException;

	public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
			BpmnExecutionInfo bpmnExecutionInfo, String destinationUsers, String taskId, boolean isDelete)
			throws BpmnException;

	public ProcessResult<List<BpmnBatchCompleteResult>> oneStepComplete(BpmnExecutionInfo executionInfo)
			throws BpmnException;

	public ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo executionInfo);

	public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(BpmnExecutionInfo executionInfo);
	
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String userId, String bpmnType,
			String ticketIds, String variable);

}
