/*
 * Defines the workflow service contract that callers use to start, advance, redirect, revoke,
 * return, stop and delete process runs, most of them addressed by a bpmnType and ticketId pair,
 * and to query tasks, paths, variables, privileges, delegation rules, reading tasks and
 * countersigns. Nearly every method wraps its answer in ProcessResult, so callers read the payload
 * from that wrapper; selectDelegateDetailByTaskIdAndUserId and isReceiveByTaskIdAndUserid return a
 * List and a boolean directly. Inputs such as variable, ticketIds and bpmnBatchTransition travel
 * as plain Strings, so their format is set by the implementation, not by the types. Many calls
 * come as overloads that differ only in how many Strings they take.
 */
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

public  interface BpmnService
{
  // User id of the workflow administrator account
  public static final String WORK_FLOW_ADMIN = "hqWorkFlowAdmin01";

  /**
   * Returns BpmnVariable beans, the same type BpmnVariableDao reads and writes, for the process
   * run named by bpmnType and ticketId.
   */
  public abstract ProcessResult<List<BpmnVariable>> queryBpmnVariable(String bpmnType,String ticketId);

  /**
   * Returns BpmnProcess beans, whereas runBpmnProcess and queryBpmnPreAction accept bpmnProcess
   * only as a String.
   */
  public abstract ProcessResult<List<BpmnProcess>> queryBpmnProcess(String userId, String bpmnType, String ticketId, String variable);

  /**
   * Returns a single String in ProcessResult rather than a list of users.
   */
  public abstract ProcessResult<String> queryPrevTaskAssignee(String bpmnType, String ticketId);

  /**
   * A four-argument overload further down adds userId at the end; a trailing String is all that
   * separates the two, and both return BpmnSequenceExtend lists.
   */
  public abstract ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String bpmnType, String ticketId, String bpmnProcess);

  /**
   * bpmnProcess travels as a String, not a BpmnProcess object. variable is a single String as
   * well.
   */
  public abstract ProcessResult<String> runBpmnProcess(String userId, String bpmnType, String ticketId, String bpmnProcess, String variable)
    throws BpmnException;

  /**
   * userId, ticketId and variable come in different positions from runBpmnProcess. All of them are
   * Strings, so the compiler will not catch a swapped call.
   */
  public abstract ProcessResult<String> runFreeDomBpmnProcess(String ticketId, String bpmnType, String variable, String userId,
    String destinationUserIds, String taskId, boolean isFinished)
    throws BpmnException;
  /**
   * Takes the same five Strings in the same order as runBpmnProcess, but the payload is a list of
   * BpmnTicket beans rather than a String.
   */
  public abstract ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(String userId, String bpmnType, String ticketId, String bpmnProcess, String variable)
    throws BpmnException;

  /**
   * Deprecated. createBpmnProcessNotVerifyUser takes the same four parameters.
   */
  @Deprecated
  public abstract ProcessResult<String> createBpmnProcess(String userId, String bpmnType, String ticketId, String variable)
    throws BpmnException;

  /**
   * Returns a String payload like the deprecated createBpmnProcess; callers that need BpmnTicket
   * beans back use the WithNextTask variants.
   */
  public abstract ProcessResult<String> createBpmnProcessNotVerifyUser(String userId,
    String bpmnType, String ticketId, String variable)
    throws BpmnException;

  /**
   * Deprecated. batchCreateBpmnProcessWithNextTask also returns tickets, but takes ticketIds as
   * one String in place of ticketId.
   */
  @Deprecated
  public abstract ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(String userId, String bpmnType, String ticketId, String variable)
    throws BpmnException;

  /**
   * All four parameters are Strings, and ticketIds and variable each arrive as one String.
   * The compiler cannot check the argument order.
   */
  public abstract ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(String userId, String bpmnType, String ticketIds, String variable)
    throws BpmnException;

  /**
   * BatchTicketVariable entries replace the ticketIds and variable Strings of
   * batchCreateBpmnProcessWithNextTask, so ticket and variable data come as typed list items
   * rather than packed into Strings.
   */
  public abstract ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables)
    throws BpmnException;

  /**
   * Deprecated. The longer variant below adds currntUser, destinationUsers, taskId
   * and isDelete.
   */
  @Deprecated
  public abstract ProcessResult<String> changeBpmnToDesinationTask(String bpmnType, String ticketId, String destinationKey, String variable)
    throws BpmnException;

  /**
   * destinationKey and variable are both Strings placed side by side, so swapping them
   * still compiles.
   */
  public abstract ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(String bpmnType, String ticketId, String destinationKey, String variable, String currntUser, String destinationUsers, String taskId, boolean isDelete)
    throws BpmnException;

  /**
   * Unlike finishProcessProcessInstance further down, this one also takes a variable String and
   * declares BpmnException.
   */
  public abstract ProcessResult<String> finishSubProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId, String variable)
    throws BpmnException;

  /**
   * queryHistoryPath and queryHistoryPaths have identical parameters and return type and differ
   * only by the trailing s, so picking the wrong one still compiles.
   */
  public abstract ProcessResult<List<BpmnPath>> queryHistoryPath(String bpmnType, String ticketId);

  public abstract ProcessResult<List<BpmnPath>> queryHistoryPaths(String bpmnType, String ticketId);

  /**
   * The only path query that takes a list of maps instead of a bpmnType and ticketId pair; this
   * signature does not fix the map keys.
   */
  public abstract ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap);

  public abstract ProcessResult<List<BpmnPath>> queryBpmnHistoryPath(String bpmnType, String ticketId);

  public abstract ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String bpmnType, String ticketId);

  public abstract ProcessResult<List<BpmnPath>> queryHistoryPathBeforeCurrentTask(String bpmnType, String ticketId);

  /**
   * The waiting-task queries come in pairs: one returns BpmnTicket beans, and its Sql twin takes
   * the same arguments and returns a String in ProcessResult.
   */
  public abstract ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String userId);

  public abstract ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId);

  public abstract ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(String userId, String bpmnType);

  public abstract ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(String userId, String bpmnType, String whereSql);

  public abstract ProcessResult<String> queryNativeWaitingTasksByUserCategorySql(String userId, String bpmnType);

  /**
   * Unlike its neighbours, this returns rows as String-keyed maps of Object values rather than
   * BpmnTicket beans.
   */
  public abstract ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(String userId, String bpmnType);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksByUser(String userId);

  /**
   * Pairs with queryHisTasksAndCreateProcessByUserSql, which takes the same userId and returns a
   * String instead of a list.
   */
  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId);

  public abstract ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId);

  public abstract ProcessResult<String> queryHisTasksByUserSql(String userId);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(String userId, String bpmnType);

  public abstract ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(String userId, String bpmnType, String whereSql);

  /**
   * Both _zhifu queries take userId then bpmnType and return a String, the same shape as the
   * two-argument queryNativehisTasksByUserCategorySql.
   */
  public abstract ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(String userId, String bpmnType);

  public abstract ProcessResult<String> queryHiTasksByUserAndBpmnTypeSql_zhifu(String userId, String bpmnType);

  public abstract ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId, String bpmnType);

  /**
   * This overload adds year and currentYear to the two-argument form above.
   */
  public abstract ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId, String bpmnType, String year, boolean currentYear);

  public abstract ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String bpmnType);

  /**
   * The one-argument overload leaves userId out.
   */
  public abstract ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String userId, String bpmnType);

  /**
   * Has the same parameter types, order and return type as the two-argument
   * queryBathCompleteSequence, so the compiler treats the two as interchangeable.
   */
  public abstract ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(String userId, String bpmnType);

  /**
   * Returns one BpmnSequenceExtend rather than the list that queryBpmnPreAction gives;
   * bpmnBatchTransition is the same String type the batch complete calls take.
   */
  public abstract ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String bpmnType, String bpmnBatchTransition);

  /**
   * ticketIds carries several tickets in one String and the answer is a list of
   * BpmnBatchCompleteResult; the separator is not fixed by this signature.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable)
    throws BpmnException;

  /**
   * Takes the same five Strings in the same order as batchCompleteBpmnTask with the same return
   * type; only the method name differs.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable)
    throws BpmnException;

  /**
   * This overload replaces ticketIds and variable with batchTicketVariables. Overload resolution picks
   * it because the third argument is a List.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables, String bpmnBatchTransition)
    throws BpmnException;

  /**
   * batchRevokeBpmnTask and batchReturnBpmnTask share one signature and differ only in name, so a
   * call to the wrong one still compiles.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId, String bpmnType, String ticketIds, String variable)
    throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType, String ticketIds, String variable)
    throws BpmnException;

  /**
   * Returns BpmnPath beans, like the history path queries, for the same bpmnType and ticketId
   * pair.
   */
  public abstract ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(String bpmnType, String ticketId);

  /**
   * Returns a list of BpmnTicket even for one ticketId, so callers must handle an empty list or
   * several entries.
   */
  public abstract ProcessResult<List<BpmnTicket>> queryBpmnState(String bpmnType, String ticketId);

  /**
   * Looks up by processInstanceId alone. The two-argument form takes bpmnType and ticketId instead.
   */
  public abstract ProcessResult<List<BpmnTicket>> queryBpmnState(String processInstanceId);

  /**
   * Variables come back as a String-keyed map of Object values, unlike queryBpmnVariable, which
   * returns BpmnVariable beans.
   */
  public abstract ProcessResult<Map<String,Object>> queryProcessVariables(String bpmnType, String ticketId);

  /**
   * Both overloads take Strings and differ only in how many they take. Passing a ticketId here
   * treats it as a processInstanceId.
   */
  public abstract ProcessResult<Map<String,Object>> queryProcessVariables(String processInstanceId);

  /**
   * Both taskId variable queries return a list of maps rather than one map, so a single taskId can
   * yield several entries or none.
   */
  public abstract ProcessResult<List<Map<String,Object>>> queryProcessVariablesByTaskId(String taskId);

  public abstract ProcessResult<List<Map<String,Object>>> queryPrevTaskProcessVariablesByTaskId(String taskId);

  /**
   * Among the stop and delete calls, only this one takes a variable String.
   */
  public abstract ProcessResult<String> stopBpmnProcess(String bpmnType, String ticketId, String variable)
    throws BpmnException;

  public abstract ProcessResult<String> deleteBpmnProcess(String bpmnType, String ticketId)
    throws BpmnException;

  /**
   * Batch form of deleteBpmnProcess: ticketIds is one String, and the result is a list of
   * BpmnBatchCompleteResult, the same type the batch complete calls return.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(String bpmnType, String ticketIds)
    throws BpmnException;

  /**
   * Has the same signature as deleteBpmnProcess, so only the name picks between them.
   */
  public abstract ProcessResult<String> deleteAllBpmnProcess(String bpmnType, String ticketId)
    throws BpmnException;

  /**
   * Takes only bpmnType, with no ticketId, so the type alone sets its scope.
   */
  public abstract ProcessResult<String> deleteTemplateDefByCategory(String bpmnType)
    throws BpmnException;

  /**
   * The four-argument overload further down puts taskId first; both return a BpmnTaskPrivilege.
   */
  public abstract ProcessResult<BpmnTaskPrivilege> queryPrivilege(String userId, String bpmnType, String ticketId);

  /**
   * Takes a single ticketId yet returns a list of BpmnBatchCompleteResult, the result type of the
   * batch calls.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> oneStepCompleteBpmnProcess(String userId, String bpmnType, String ticketId, String variable)
    throws BpmnException;

  /**
   * groupIds and userIds each hold several ids in one String, and isDelete is the only non-String
   * input, selecting behaviour by flag rather than by a separate method.
   */
  public abstract ProcessResult<String> modifyTaskWaitingTransactor(String taskId, String groupIds, String userIds, boolean isDelete);

  /**
   * Both candidate queries return a map from String keys to lists of Strings; the next one drops
   * ticketId and takes bpmnType alone.
   */
  public abstract ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(String bpmnType, String ticketId);

  public abstract ProcessResult<Map<String, List<String>>> queryNodecandidateUsersByType(String bpmnType);

  /**
   * Takes a list of BpmnTicketExtend beans and returns one String for the whole list.
   */
  public abstract ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> bpmnTicketExtendList);

  public abstract ProcessResult<List<BpmnTempCategory>> queryBpmnCategory();

  /**
   * Parameter order here is bpmnType, userId, ticketId, unlike the four-argument
   * queryBpmnPreAction, which puts userId last.
   */
  public abstract ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String bpmnType, String userId, String ticketId);

  /**
   * queryType is the only int parameter in the interface; this signature does not fix its accepted
   * values.
   */
  public abstract ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String bpmnType, int queryType);

  public abstract ProcessResult<List<BpmnTask>> queryAllNodeInfoByTypeOfLayerSequence(String bpmnType);

  public abstract ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String bpmnType, String ticketId, String bpmnProcess, String userId);

  /**
   * Returns BpmnTempCategory beans, the same type as queryBpmnCategory, but for one userId.
   */
  public abstract ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(String userId);

  public abstract ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(String userId);

  public abstract ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId);

  /**
   * The three-userId Sql overloads take three separate Strings of one type, so their order goes
   * unchecked; queryHisReadingTasksByUserSql has the same shape.
   */
  public abstract ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId1, String userId2, String userId3);

  public abstract ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(String userId);

  public abstract ProcessResult<String> queryHisReadingTasksByUserSql(String userId);

  public abstract ProcessResult<String> queryHisReadingTasksByUserSql(String userId1, String userId2, String userId3);

  /**
   * Seven parameters, all Strings, with ticketId and taskId first and userIds holding several ids
   * in one String.
   */
  public abstract ProcessResult<String> createWaitingReading(String ticketId, String taskId, String title, String userIds, String bpmnType, String readingType, String lunchUser)
    throws BpmnException;

  public abstract ProcessResult<String> completeWaitingReading(String taskId, String comment, String userId);

  /**
   * The three-argument overload takes taskId and userId in place of id.
   */
  public abstract ProcessResult<String> completeWaitingReading(String id, String comment);

  /**
   * buttonKeys is plural here, while the three-argument overload takes a single buttonKey; both
   * return a list of Strings.
   */
  public abstract ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKeys, String taskId, String ticketId, String userId);

  /**
   * The four-argument overload identifies the task by taskId and ticketId. This one takes a
   * bpmnType instead.
   */
  public abstract ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String bpmnType, String userId);

  public abstract ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(String taskKey, String bpmnType);

  /**
   * Returns rows as String-to-String maps rather than beans.
   */
  public abstract ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(String buttonKey, String taskId);

  public abstract ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String taskId, String taskKey);

  public abstract ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(String bpmnType, String ticketId);

  public abstract ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(String bpmnType, String ticketId);

  public abstract ProcessResult<List<BpmnCode>> queryAllocationAll();

  /**
   * ids arrives as a List of Strings rather than packed into one String, as ticketIds is
   * elsewhere.
   */
  public abstract ProcessResult<List<String>> queryUIdsByAllocation(List<String> ids, String allocationId);

  public abstract ProcessResult<List<BpmnCodePersonnelAllocation>> queryAllocationByType(String type);

  /**
   * The previous task's comment can be reached by taskId, or by an execution id and a process
   * instance id together in the next method.
   */
  public abstract ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(String taskId);

  public abstract ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(String currentExecId, String piId);

  /**
   * Same return type as the three-argument queryPrivilege; taskId leads, followed by the same
   * three Strings.
   */
  public abstract ProcessResult<BpmnTaskPrivilege> queryPrivilege(String taskId, String userId, String bpmnType, String ticketId);

  /**
   * These four piId calls address a process instance directly rather than through bpmnType and
   * ticketId, and none of them declares BpmnException.
   */
  public abstract ProcessResult<String> deleteProcessInstanceByPiId(String piId);

  public abstract ProcessResult<String> finishProcessInstanceByPiId(String piId);

  public abstract ProcessResult<String> suspendProcessInstanceByPiId(String piId);

  public abstract ProcessResult<String> activateProcessInstanceByPiId(String piId);

  /**
   * Six String filters in one signature; their order is all the compiler sees, so a misplaced
   * argument still compiles.
   */
  public abstract ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(String bpmnType, String processTitle, String processPdName, String processStartUser, String currentTaskUser, String processState);

  /**
   * startTime and endTime are the only java.util.Date parameters in the interface; toUserIds and
   * bpmnTypes each hold several values in one String.
   */
  public abstract ProcessResult<String> createDelegateRule(String delegateUserId, String toUserIds, String bpmnTypes, Date startTime, Date endTime);

  public abstract ProcessResult<List<BpmnDelegate>> queryDelegateRules();

  /**
   * The BpmnDelegate argument serves as the filter, in contrast with the no-argument form above.
   */
  public abstract ProcessResult<List<BpmnDelegate>> queryDelegateRules(BpmnDelegate bpmnDelegate);

  public abstract ProcessResult<BpmnDelegate> queryDelegateRuleById(String ruleId);

  public abstract ProcessResult<String> deleteDelegateRuleById(String ruleId);

  /**
   * delegateState is a String rather than a boolean or enum, so its allowed values rest with the
   * implementation.
   */
  public abstract ProcessResult<String> changeDelegateStateById(String ruleId, String delegateState);

  public abstract ProcessResult<String> saveOrUpdateDelegate(BpmnDelegate bpmnDelegate);

  public abstract ProcessResult<String> receiveTask(String taskId, String userId);

  public abstract ProcessResult<String> verifyTaskPrivilege(String taskId, String userId);

  public abstract ProcessResult<List<Map<String, Object>>> verifyDeptRoleUserExistPersonnelAllocation(List<String> listOfDeptRoleUser);

  public abstract ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(String currentTaskId);

  public abstract ProcessResult<String> queryBpmnDescriptionByCategory(String bpmnType);

  /**
   * Countersign calls pair taskId with pId, and completion uses the id-plus-comment shape also
   * seen in completeWaitingReading.
   */
  public abstract ProcessResult<String> createWaitingInnerCountersign(String taskId, String pId, String userIds, String lunchUserId);

  public abstract ProcessResult<String> completeWaitingInnerCountersign(String id, String comment);

  public abstract ProcessResult<List<BpmnCountersign>> queryInnerCountersignInfo(String taskId, String pId);

  public abstract ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(String taskId, String userId);

  public abstract ProcessResult<String> queryInnerCountersignTaskKeyId(String taskId, String userId);

  public abstract ProcessResult<String> handleEnd(String taskId, String userId);

  /**
   * The three-argument overload takes bpmnType and tickedId in place of taskId.
   */
  public abstract ProcessResult<String> handleEnd(String userId, String bpmnType, String tickedId);

  /**
   * Declares BpmnException, like the next two, which return a List and a boolean directly instead
   * of a ProcessResult.
   */
  public abstract ProcessResult<String> createDelegateDetail(String ticketId, String taskId, String userIds, String bpmnType, String toUserId)
      throws BpmnException;

  public abstract List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(String taskId, String userId)
      throws BpmnException;

  public abstract boolean isReceiveByTaskIdAndUserid(String taskId)
      throws BpmnException;

  /**
   * variable and userId are adjacent Strings, so swapping them still compiles.
   */
  public abstract ProcessResult<String> extractBpmnProcessToDestinationNode(String bpmnType, String ticketId, String destinationKey, String variable, String userId, boolean isDelete)
      throws BpmnException;

  /**
   * Takes the same five Strings as batchCompleteBpmnTask but declares no BpmnException.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable);

  public abstract ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId, String bpmnType, String ticketId);

  /**
   * The revoke and return preview queries keep the signatures of batchRevokeBpmnTask and
   * batchReturnBpmnTask and declare BpmnException, unlike queryBatchCompleteAfterTargetNodeInfo.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(String userId, String bpmnType, String ticketIds, String variable)
        throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(String userId, String bpmnType, String ticketIds, String variable)
        throws BpmnException;

  /**
   * candidateUserIds and candidateGroupIds arrive as Lists of Strings, unlike most id inputs here,
   * which come as one String.
   */
  public abstract ProcessResult<String> addNumberOfSubProcessMultiInstance(String bpmnType, String ticketId, String actId, List<String> candidateUserIds, List<String> candidateGroupIds);

  /**
   * Returns a single String although userIds is plural; any list format in the answer is left to
   * the implementation.
   */
  public abstract ProcessResult<String> queryDelegateToUserIds(String userIds, String ticketId, String bpmnType, String taskId)
        throws BpmnException;

  public abstract ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(String tickedId, String bpmnType);

  /**
   * Returns a Boolean object inside ProcessResult, so the unwrapped value can be null, unlike a
   * primitive.
   */
  public abstract ProcessResult<Boolean> queryBpmnEndState(String bpmnType, String ticketId);
  
  /**
   * Takes a definitionId rather than bpmnType or ticketId.
   */
  public abstract ProcessResult<List<String>> querySubProcessEndEventList(String definitionId);
  
  public abstract ProcessResult<String> finishProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId);
  
  /**
   * pretendFinishProcess and pretendFinishProcess_Reconstruction share one signature;
   * cancelPretendFinishProcess drops userId.
   */
  public abstract ProcessResult<String> pretendFinishProcess(String bpmnType, String ticketId, String userId);

  public abstract ProcessResult<String> pretendFinishProcess_Reconstruction(String bpmnType, String ticketId, String userId);

  public abstract ProcessResult<String> cancelPretendFinishProcess(String bpmnType, String ticketId);
  
  public abstract ProcessResult<String> isPretendFinishProcessLastHistoryTask(String taskId);
  /**
   * This overload takes bpmnType and ticketId in place of taskId.
   */
  public abstract ProcessResult<String> isPretendFinishProcessLastHistoryTask(String bpmnType, String ticketId);
  
  /**
   * Returns one BpmnTaskExtend for a taskId rather than a list.
   */
  public abstract ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId);
  
  /**
   * Takes only bpmnType and ticketId, with no userId or variable, and declares BpmnException.
   */
  public abstract ProcessResult<String> changeBpmnToStartTask(String bpmnType, String ticketId)
	      throws BpmnException;
  public abstract ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(String userId, String bpmnType);

  /**
   * The _Pretend variants keep the exact parameter lists of batchCompleteBpmnTaskWithNextTask and
   * batchRevokeBpmnTask, so only the name picks between them.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable)
		    throws BpmnException;

  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String userId, String bpmnType, String ticketIds, String variable)
		    throws BpmnException;

  /**
   * variable is a List of Strings here, unlike the other methods that take a variable argument as
   * one String.
   */
  public abstract ProcessResult<String> deleteBpmnProcessVariables(String bpmnType, String ticketId, List<String> variable);
  
  /**
   * Returns ProcessInstanceDto beans selected by start user id and bpmnType.
   */
  public abstract ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String startUserId, String bpmnType);

  /**
   * Shares its five-String signature with batchCompleteBpmnTaskWithNextTask and its _Pretend
   * variant.
   */
  public abstract ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable)
		    throws BpmnException;
  /**
   * Both group queries take a groupId where the user queries take userId, and return a String.
   */
  public abstract ProcessResult<String> queryNativeHiTasksByGroupCategorySql(String groupId, String bpmnType);

  public abstract ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(String groupId, String bpmnType);
  
  /**
   * Returns BpmnTask beans for a sequenceId, while the next method returns BpmnProcess beans for a
   * node id.
   */
  public abstract ProcessResult<List<BpmnTask>> querySourceAndDestinationNodeInfoBySequenceIdAndBpmnType(String sequenceId, String bpmnType);
  public abstract ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId, String bpmnType);
  
  /**
   * Five String parameters, including destinationTaskKey and variable. The compiler cannot check the
   * argument order.
   */
  public abstract ProcessResult<String> createBpmnProcessToDestinationNode(String userId, String bpmnType, String ticketId, String destinationTaskKey, String variable)
		    throws BpmnException;
  
  /**
   * Returns one BpmnTicketExtend for a bpmnType and declares BpmnException.
   */
  public abstract ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(String bpmnType)
		    throws BpmnException;
  
  /**
   * Takes variables as a typed map of Object values, unlike the String variable argument used
   * elsewhere.
   */
  public abstract ProcessResult<String> changeVariablesInfo(String bpmnType, String ticketId, Map<String,Object> variables);
  
  /**
   * This overload adds year and currentYear to the two-argument queryAllBpmnHistoryPath.
   */
  public abstract ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String bpmnType, String ticketId, String year, boolean currentYear);
}
