package com.hq.bpmn.unify.service.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;

import java.util.List;

public interface FreeBpmnServiceSimple {

	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String processId, String taskName,
			String enterprise, String appId);

	public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String processId, String taskId,
			String enterprise, String appId);

	public ProcessResult<String> extractBpmnProcessToDestinationNode(BpmnExecutionInfo executionInfo,
			boolean exculedCurrentNOde) throws BpmnException;

	public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
			BpmnExecutionInfo executionInfo, String desinationTaskName, String currentUser, boolean exculedCurrentNOde)
			throws BpmnException;

	public ProcessResult<List<BpmnBatchCompleteResult>> oneStepComplete(BpmnExecutionInfo executionInfo)
			throws BpmnException;

	public ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo executionInfo);

	public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(BpmnExecutionInfo executionInfo);
	
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String bpmnProcessId, String userName,
			String appId, String companyId);

}
