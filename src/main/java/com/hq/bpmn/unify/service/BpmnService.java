package com.hq.bpmn.unify.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Results come wrapped in ProcessResult. Methods that declare BpmnException can also fail with
 * that checked exception; the rest report failure only through the result or an unchecked
 * exception. WORK_FLOW_ADMIN is a String constant in an interface, so the compiler inlines it into
 * callers, and callers must be recompiled if it changes.
 */
public  interface BpmnService
{
  // User id of the workflow administrator account
  public static final String WORK_FLOW_ADMIN = "hqWorkFlowAdmin01";

  public abstract ProcessResult<List<BpmnVariable>> queryBpmnVariable(String definitionId,String taskDefKey);

  public abstract ProcessResult<List<BpmnProcess>> queryBpmnProcess(String proDefId, String businessKey, String taskDefKey, String userIds);

  public abstract ProcessResult<String> queryPrevTaskAssignee(String proInstId, String taskId);

  public abstract ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String definitionId, String taskDefKey, String isBatchExe);

  /**
   * isBatchExe travels as a String, not a boolean. userTaskIds is a single String even though its
   * name is plural.
   */
  public abstract ProcessResult<String> runBpmnProcess(String taskId, String userId, String destTaskKey, String isBatchExe, String userTaskIds)
    throws BpmnException;

  /**
   * userTaskIds and isBatchExe come in the opposite order from runBpmnProcess. All of them are
   * Strings, so the compiler will not catch a swapped call.
   */
  public abstract ProcessResult<String> runFreeDomBpmnProcess(String taskId, String userId, String destTaskKey, String userTaskIds,
    String isBatchExe, String newInstMode, boolean ignoreFreedom)
    throws BpmnException;
  /**
   * Takes the same parameter order as runBpmnProcess, but returns the resulting tickets instead of
   * a String.
   */
  public abstract ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(String taskId, String userId, String destTaskKey, String isBatchExe, String userTaskIds)
    throws BpmnException;

  /**
   * Deprecated. createBpmnProcessNotVerifyUser takes the same first three parameters, with
   * bpmnType in place of var.
   */
  @Deprecated
  public abstract ProcessResult<String> createBpmnProcess(String definitionId, String businessKey, String executionListenerName, String var)
    throws BpmnException;

  public abstract ProcessResult<String> createBpmnProcessNotVerifyUser(String definitionId,
    String businessKey, String executionListenerName, String bpmnType)
    throws BpmnException;

  /**
   * Deprecated. batchCreateBpmnProcessWithNextTask also returns tickets, but takes businessKeys as
   * one String plus userTaskIds.
   */
  @Deprecated
  public abstract ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(String definitionId, String businessKey, String executionListenerName, String var)
    throws BpmnException;

  /**
   * All four parameters are Strings, and businessKeys and userTaskIds each arrive as one String.
   * The compiler cannot check the argument order.
   */
  public abstract ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(String proDefId, String executionListenerName, String businessKeys, String userTaskIds)
    throws BpmnException;

  /**
   * Per-ticket values arrive as BatchTicketVariable objects here, not as packed Strings.
   */
  public abstract ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String proDefId, String executionListenerName, List<BatchTicketVariable> ticketVariables)
    throws BpmnException;

  /**
   * Deprecated. The longer variant below adds nextTaskDefKey, isBatchExe, executionListenerName
   * and ignoreFreedom.
   */
  @Deprecated
  public abstract ProcessResult<String> changeBpmnToDesinationTask(String taskId, String userId, String destTaskKey, String destUserId)
    throws BpmnException;

  /**
   * nextTaskDefKey and destTaskKey are both String task keys placed side by side, so swapping them
   * still compiles.
   */
  public abstract ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(String taskId, String userId, String nextTaskDefKey, String destTaskKey, String destUserId, String isBatchExe, String executionListenerName, boolean ignoreFreedom)
    throws BpmnException;

  public abstract ProcessResult<String> finishSubProcessProcessInstance(String taskId, String userId, String proInstId, String businessKey, String subTaskId)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnPath>> queryHistoryPath(String businessKey, String proInstId);

  public abstract ProcessResult<List<BpmnPath>> queryHistoryPaths(String proInstId, String userId);

  public abstract ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> processList);

  public abstract ProcessResult<List<BpmnPath>> queryBpmnHistoryPath(String businessKey, String taskId);

  public abstract ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String businessKey, String taskId);

  public abstract ProcessResult<List<BpmnPath>> queryHistoryPathBeforeCurrentTask(String proInstId, String taskId);

  public abstract ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String assignee);

  /**
   * Pairs such as queryNativeWaitingTasksByUser and this Sql variant take the same arguments. The
   * Sql variant returns a String rather than tickets.
   */
  public abstract ProcessResult<String> queryNativeWaitingTasksByUserSql(String assignee);

  public abstract ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(String userId, String category);

  public abstract ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(String userId, String category, String whereSql);

  public abstract ProcessResult<String> queryNativeWaitingTasksByUserCategorySql(String userId, String category);

  public abstract ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(String userId, String category);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksByUser(String assignee);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String assignee);

  public abstract ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String assignee);

  public abstract ProcessResult<String> queryHisTasksByUserSql(String assignee);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(String userId, String category);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(String userId, String category, String whereSql);

  public abstract ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(String userId, String category);

  public abstract ProcessResult<String> queryHiTasksByUserAndBpmnTypeSql_zhifu(String userId, String category);

  public abstract ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId, String category);

  /**
   * This overload adds whereSql and includedTaskNameContainText to the two-argument form above.
   */
  public abstract ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId, String category, String whereSql, boolean includedTaskNameContainText);

  public abstract ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String taskId);

  /**
   * isAutoControlSkipStartTask is a String flag. The one-argument overload leaves it out.
   */
  public abstract ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String taskId, String isAutoControlSkipStartTask);

  public abstract ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(String definitionId, String destTaskKey);

  public abstract ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String definitionId, String destTaskKey);

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(String assignee, String proInstId, String destTaskKey, String taskId, String isAutoControlSkipStartTask)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String assignee, String proInstId, String destTaskKey, String taskId, String isAutoControlSkipStartTask)
    throws BpmnException;

  /**
   * This overload replaces destTaskKey and taskId with ticketVariables. Overload resolution picks
   * it because the third argument is a List.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String assignee, String proInstId, List<BatchTicketVariable> ticketVariables, String isAutoControlSkipStartTask)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String assignee, String proInstId, String destTaskKey, String taskId)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String assignee, String proInstId, String destTaskKey, String taskId)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(String definitionId, String businessKey);

  public abstract ProcessResult<List<BpmnTicket>> queryBpmnState(String proDefId, String businessKey);

  /**
   * Looks up by businessKey alone. The two-argument form also narrows by proDefId.
   */
  public abstract ProcessResult<List<BpmnTicket>> queryBpmnState(String businessKey);

  public abstract ProcessResult<Map<String,Object>> queryProcessVariables(String proInstId, String taskId);

  /**
   * Both overloads take Strings and differ only in how many they take. Passing a proInstId here
   * treats it as a businessKey.
   */
  public abstract ProcessResult<Map<String,Object>> queryProcessVariables(String businessKey);

  public abstract ProcessResult<List<Map<String,Object>>> queryProcessVariablesByTaskId(String taskId);

  public abstract ProcessResult<List<Map<String,Object>>> queryPrevTaskProcessVariablesByTaskId(String taskId);

  public abstract ProcessResult<String> stopBpmnProcess(String proInstId, String destTaskKey, String taskId)
    throws BpmnException;

  public abstract ProcessResult<String> deleteBpmnProcess(String definitionId, String destTaskKey)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(String businessKeys, String destTaskKey)
    throws BpmnException;

  public abstract ProcessResult<String> deleteAllBpmnProcess(String proInstIds, String taskId)
    throws BpmnException;

  public abstract ProcessResult<String> deleteTemplateDefByCategory(String category)
    throws BpmnException;

  public abstract ProcessResult<BpmnTaskPrivilege> queryPrivilege(String proDefId, String taskDefKey, String userId);

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> oneStepCompleteBpmnProcess(String proDefId, String businessKey, String executionListenerName, String userTaskIds)
    throws BpmnException;

  public abstract ProcessResult<String> modifyTaskWaitingTransactor(String definitionId, String businessKey, String taskId, boolean content);

  public abstract ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(String proDefId, String taskDefKey);

  public abstract ProcessResult<Map<String, List<String>>> queryNodecandidateUsersByType(String bpmnType);

  public abstract ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> taskVariableList);

  public abstract ProcessResult<List<BpmnTempCategory>> queryBpmnCategory();

  public abstract ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String category, String proDefId, String isBatchExe);

  public abstract ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String category, int taskType);

  public abstract ProcessResult<List<BpmnTask>> queryAllNodeInfoByTypeOfLayerSequence(String category);

  public abstract ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String definitionId, String taskDefKey, String isBatchExe, String destTaskKey);

  public abstract ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(String userId);

  public abstract ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(String userId);

  public abstract ProcessResult<String> queryWaitingReadingTasksByUserSql(String assignee);

  public abstract ProcessResult<String> queryWaitingReadingTasksByUserSql(String assignee, String category, String whereSql);

  public abstract ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(String assignee);

  public abstract ProcessResult<String> queryHisReadingTasksByUserSql(String assignee);

  public abstract ProcessResult<String> queryHisReadingTasksByUserSql(String assignee, String category, String whereSql);

  public abstract ProcessResult<String> createWaitingReading(String taskId, String userId, String readerId, String category, String businessKey, String definitionId, String executionListenerName)
    throws BpmnException;

  public abstract ProcessResult<String> completeWaitingReading(String assignee, String taskId, String businessKey);

  /**
   * The three-argument overload also passes businessKey.
   */
  public abstract ProcessResult<String> completeWaitingReading(String assignee, String taskId);

  public abstract ProcessResult<List<String>> queryBpmnCustomButtonUsers(String definitionId, String destTaskKey, String businessKey, String assignee);

  /**
   * The four-argument overload identifies the task by businessKey and assignee. This one uses
   * taskId.
   */
  public abstract ProcessResult<List<String>> queryBpmnCustomButtonUsers(String definitionId, String destTaskKey, String taskId);

  public abstract ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(String proDefId, String destTaskKey);

  public abstract ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(String proDefId, String proInstId);

  public abstract ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String proInstId, String taskKey);

  public abstract ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(String proDefId, String businessKey);

  public abstract ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(String bpmnType, String proDefId);

  public abstract ProcessResult<List<BpmnCode>> queryAllocationAll();

  public abstract ProcessResult<List<String>> queryUIdsByAllocation(List<String> deptIds, String roleIds);

  public abstract ProcessResult<List<BpmnCodePersonnelAllocation>> queryAllocationByType(String type);

  public abstract ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(String taskId);

  public abstract ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(String proDefId, String businessKey);

  /**
   * Adds taskId to the three-argument queryPrivilege. All parameters are Strings, so only the
   * number of arguments selects the overload.
   */
  public abstract ProcessResult<BpmnTaskPrivilege> queryPrivilege(String proDefId, String taskDefKey, String userId, String taskId);

  public abstract ProcessResult<String> deleteProcessInstanceByPiId(String executionId);

  public abstract ProcessResult<String> finishProcessInstanceByPiId(String executionId);

  public abstract ProcessResult<String> suspendProcessInstanceByPiId(String executionId);

  public abstract ProcessResult<String> activateProcessInstanceByPiId(String executionId);

  public abstract ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(String startUserId, String state, String bpmnType, String proDefId, String proInstId, String controlState);

  public abstract ProcessResult<String> createDelegateRule(String userId, String delegateUserId, String bpmnType, Date taskName, Date description);

  public abstract ProcessResult<List<BpmnDelegate>> queryDelegateRules();

  public abstract ProcessResult<List<BpmnDelegate>> queryDelegateRules(BpmnDelegate rule);

  public abstract ProcessResult<BpmnDelegate> queryDelegateRuleById(String ruleId);

  public abstract ProcessResult<String> deleteDelegateRuleById(String ruleId);

  public abstract ProcessResult<String> changeDelegateStateById(String ruleId, String delegateState);

  public abstract ProcessResult<String> saveOrUpdateDelegate(BpmnDelegate rule);

  public abstract ProcessResult<String> receiveTask(String taskId, String assignee);

  public abstract ProcessResult<String> verifyTaskPrivilege(String assignee, String taskId);

  public abstract ProcessResult<List<Map<String, Object>>> verifyDeptRoleUserExistPersonnelAllocation(List<String> proDefId);

  public abstract ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(String destTaskKey);

  public abstract ProcessResult<String> queryBpmnDescriptionByCategory(String category);

  public abstract ProcessResult<String> createWaitingInnerCountersign(String taskId, String userId, String destTaskKey, String executionListenerName);

  public abstract ProcessResult<String> completeWaitingInnerCountersign(String assignee, String taskId);

  public abstract ProcessResult<List<BpmnCountersign>> queryInnerCountersignInfo(String taskId, String definitionId);

  public abstract ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(String taskId, String assignee);

  public abstract ProcessResult<String> queryInnerCountersignTaskKeyId(String taskId, String definitionId);

  public abstract ProcessResult<String> handleEnd(String taskId, String userId);

  /**
   * The three-argument overload also passes proInstId.
   */
  public abstract ProcessResult<String> handleEnd(String taskId, String userId, String proInstId);

  public abstract ProcessResult<String> createDelegateDetail(String taskId, String userId, String commentId, String delegateUserId, String delegateType)
      throws BpmnException;

  /**
   * Returns the plain list, not a ProcessResult. Failures surface only as BpmnException or
   * unchecked exceptions.
   */
  public abstract List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(String taskId, String userId)
      throws BpmnException;

  /**
   * Returns a plain boolean rather than a ProcessResult.
   */
  public abstract boolean isReceiveByTaskIdAndUserid(String taskId)
      throws BpmnException;

  /**
   * proInstId and newInstId are adjacent Strings, so swapping them still compiles.
   */
  public abstract ProcessResult<String> extractBpmnProcessToDestinationNode(String taskId, String assignee, String destUserId, String proInstId, String newInstId, boolean ignoreFreedom)
      throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(String taskDefKey, String assignee, String proInstId, String taskId, String isAutoControlSkipStartTask);

  public abstract ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String category, String isBatchExe, String userIds);

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(String assignee, String proInstId, String destTaskKey, String taskId)
        throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(String assignee, String proInstId, String destTaskKey, String taskId)
        throws BpmnException;

  /**
   * Unlike most ids in this interface, these arrive as Lists rather than as packed Strings.
   */
  public abstract ProcessResult<String> addNumberOfSubProcessMultiInstance(String assignee, String businessKey, String taskId, List<String> proInstIds, List<String> taskIds);

  public abstract ProcessResult<String> queryDelegateToUserIds(String category, String proDefId, String taskDefKey, String userId)
        throws BpmnException;

  public abstract ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(String assignee, String taskId);

  public abstract ProcessResult<Boolean> queryBpmnEndState(String proDefId, String proInstId);
  
  public abstract ProcessResult<List<String>> querySubProcessEndEventList(String definitionId);
  
  public abstract ProcessResult<String> finishProcessProcessInstance(String taskId, String userId, String proInstId, String businessKey);
  
  public abstract ProcessResult<String> pretendFinishProcess(String assignee, String businessKey, String taskId);

  public abstract ProcessResult<String> pretendFinishProcess_Reconstruction(String assignee, String businessKey, String taskId);

  public abstract ProcessResult<String> cancelPretendFinishProcess(String assignee, String businessKey);
  
  public abstract ProcessResult<String> isPretendFinishProcessLastHistoryTask(String proInstId);
  /**
   * This overload also narrows by taskDefKey.
   */
  public abstract ProcessResult<String> isPretendFinishProcessLastHistoryTask(String proInstId, String taskDefKey);
  
  public abstract ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId);
  
  public abstract ProcessResult<String> changeBpmnToStartTask(String taskId, String userId)
	      throws BpmnException;
  public abstract ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(String userId, String bpmnType);

  /**
   * Takes the same parameters as batchCompleteBpmnTaskWithNextTask. Only the method name selects
   * this behaviour.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(String assignee, String proInstId, String destTaskKey, String taskId, String isAutoControlSkipStartTask)
		    throws BpmnException;

  /**
   * Takes the same parameters as batchRevokeBpmnTask. Only the method name selects this behaviour.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String assignee, String proInstId, String destTaskKey, String taskId)
		    throws BpmnException;

  public abstract ProcessResult<String> deleteBpmnProcessVariables(String proDefId, String businessKey, List<String> vars);
  
  public abstract ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String startUserId, String bpmnType);

  /**
   * Takes the same parameters as batchCompleteBpmnTaskWithNextTask and the _Pretend variant.
   * Calling the wrong name still compiles.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(String assignee, String proInstId, String destTaskKey, String taskId, String isAutoControlSkipStartTask)
		    throws BpmnException;
  public abstract ProcessResult<String> queryNativeHiTasksByGroupCategorySql(String userId, String category);

  public abstract ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(String userId, String category);
  
  public abstract ProcessResult<List<BpmnTask>> querySourceAndDestinationNodeInfoBySequenceIdAndBpmnType(String sourceAndDestinationNodeId, String bpmnType);
  public abstract ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String category, String func);
  
  /**
   * Five String parameters, including userIds and newInstMode. The compiler cannot check the
   * argument order.
   */
  public abstract ProcessResult<String> createBpmnProcessToDestinationNode(String category, String executionListenerName, String bpmnType, String userIds, String newInstMode)
		    throws BpmnException;
  
  public abstract ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(String category)
		    throws BpmnException;
  
  public abstract ProcessResult<String> changeVariablesInfo(String proDefId, String businessKey, Map<String,Object> variablesInfo);
  
  /**
   * This overload adds category and ignoreState to the two-argument queryAllBpmnHistoryPath.
   */
  public abstract ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String businessKey, String taskId, String category, boolean ignoreState);
}
