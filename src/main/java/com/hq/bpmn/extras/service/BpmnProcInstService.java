/*
 * Declares process-instance operations: instance listings filtered by a condition map, task
 * candidate lookups and changes, history assignee queries, and suspend, activate and delete by
 * instance id, all answering with ProcessResult.
 */
package com.hq.bpmn.extras.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.extras.bean.BpmnProcInst;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;

import java.util.List;
import java.util.Map;

public interface BpmnProcInstService {

	ProcessResult<List<BpmnProcInst>> queryProcInstInfo();

	ProcessResult<List<BpmnProcInst>> queryProcInstInfoByQueryCondition(Map<String, Object> conditionParam);

	ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(String taskId);

	/**
	 * The implementation reads the keys taskId and candidateUserIdsStr, the latter a JSON array of
	 * user ids.
	 */
	ProcessResult<String> updateTaskCandidateUserInfo(Map<String, Object> conditionParam);

	ProcessResult<List<BpmnIdUser>> queryHiTaskAssigneeInfoByPiIdAndTaskKey(Map<String, Object> conditionParam);

	ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(Map<String, Object> conditionParam);

	ProcessResult<String> suspendProcInstById(String id);

	ProcessResult<String> activateProcInstById(String id);

	/**
	 * The flag decides whether the historic instance is removed as well.
	 */
	ProcessResult<String> deleteProcInstAllInfoByPiId(String id, boolean isDeleteHiProcInst);
	

	/**
	 * 查询节点以及自定义节点的候选人
	 * @param id
	 * @param bpmnType
	 * @return
	 */
	ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTicketIdAndBpmnType(String id, String bpmnType);

}
