package com.hq.bpmn.unify.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;

import java.util.List;
import java.util.Map;

/**
 * 自由流程相关
 *
 */
public interface FreeBpmnService {


    /**
     * 获取相关流程所有任务节点信息
     * @param bpmnExecutionInfo
     * @return
     */
    ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(BpmnExecutionInfo bpmnExecutionInfo);





    /**
     * Success or failure comes back in the ProcessResult; no checked exception is declared.
     */
    ProcessResult<String> changeBpmnToDesinationTask(BpmnExecutionInfo bpmnExecutionInfo);


    ProcessResult<String> stopBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo);

    ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo);


    /**
     * The batch form returns a list of BpmnBatchCompleteResult, not a single String.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo);
 /**
     * 修改所有流程实例的状态
     * @param bpmnExecutionInfo
     * @return
     */
    ProcessResult<String> deleteAllBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo);

    /**
     * 所有流程结束并且引起拟制结束过程的引发
     * @param processInstanceId
     * @param taskId
     * @param userId
     * @param comment
     * @return
     */

    ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String processInstanceId, String taskId,
                                                                     String userId, String comment);

    /**
     * Takes the same four arguments as batchRevokeBpmnTask and returns the same result type.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String processInstanceId, String taskId,
                                                                     String userId, String comment);


    /**
     * Can fail two ways: by throwing BpmnException, or through the returned ProcessResult. Callers
     * must handle both.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> runOneStepCompleteProcess(BpmnExecutionInfo bpmnExecutionInfo,
                                                                           BpmnProcess bpmnProcess) throws BpmnException;

    /**
     * Takes only the execution info. runOneStepCompleteProcess also takes a BpmnProcess.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> oneStepComplete(BpmnExecutionInfo bpmnExecutionInfo) throws BpmnException;


    /**
     * deleteUserId and completeUserId are separate arguments; isDelegate is a plain flag.
     */
    ProcessResult<String> modifyTaskWaitingTransactorByTaskId(String taskId, String deleteUserId, String completeUserId,
                                                              boolean isDelegate);


    /**
     * Declares BpmnException in addition to the ProcessResult outcome.
     */
    ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(BpmnExecutionInfo bpmnExecutionInfo,
                                                                                     String sourceTaskId, String destinationUserId, boolean isChildProcess)
            throws BpmnException;
/**
 * 识别并记录所有子流程下的所有起始时间子流程
 *
 * @param processInstanceId
 * @param taskId
 * @param userId
 * @param comment
 * @param variablesJson
 * @return
 */

    ProcessResult<String> finishSubProcessProcessInstance(String processInstanceId, String taskId, String userId,
                                                          String comment, String variablesJson) throws BpmnException;

    /**
     * 识别并将结束流程所有正在流程子流程中的人脱离子流程并生成历史轨迹保留
     * @param processInstanceId
     * @param taskId
     * @param userId
     * @param comment
     * @return
     */
    ProcessResult<String> finishProcessProcessInstance(String processInstanceId, String taskId, String userId, String comment);



    /**
     * 自由流程的混合流程启动
     * @param bpmnExecutionInfo
     * @param sourceTaskId
     * @param destinationUserId
     * @param isChildProcess
     * @return
     */
    ProcessResult<String> executeHybridProcessOfFreedomProcess(BpmnExecutionInfo bpmnExecutionInfo,
                                                               String sourceTaskId, String destinationUserId, boolean isChildProcess) throws BpmnException;



    /**
     * 创建待读信息
     *
     * @param bpmnType
     * @param ticketId
     * @param userId
     * @param taskId
     * @param name
     * @param remark
     * @param flag
     * @return
     */

    ProcessResult<String> createWaitingReading(String bpmnType, String ticketId, String userId, String taskId,
                                               String name, String remark, String flag) throws BpmnException;



    /**
     * Targets a task key, unlike changeBpmnToDesinationTask, which takes only the execution info.
     */
    ProcessResult<String> freedomBpmnSkip(BpmnExecutionInfo bpmnExecutionInfo,
                                          String sourceTaskId, String destinationTaskKey);
    /**
     *  创建待办内会签任务
     * @param taskId
     * @param targetUid
     * @param wfTaskFormDataKey
     * @param processInstanceId
     * @return
     */
    ProcessResult<String> createWaitingInnerCountersign(String taskId, String targetUid,
                                                        String wfTaskFormDataKey,String processInstanceId);
    /**
     * 转换待办内会签任务
     *
     * @param taskId
     * @param targetUid
     * @param wfTaskFormDataKey
     * @param startUserId
     * @return
     */
    ProcessResult<String> transformWaitingInnerCountersign(String taskId, String targetUid,
                                                           String wfTaskFormDataKey,String startUserId);
    /**
     * 完成内会签任务
     *
     * @param taskId
     * @param userId
     * @return
     */

    ProcessResult<String> completeWaitingInnerCountersign(String taskId, String userId);


    /**
     * These selectors return plain lists, so a failure cannot be reported in a result code. The
     * filter keys are untyped map entries.
     */
    List<BpmnCountersign> selectWaitingInnerCountersignByUid(Map<String, Object> params);

    List<BpmnCountersign> selectWaitingInnerCountersignByStartUid(Map<String, Object> params);


    List<BpmnCountersign> selectWaitingInnerCountersignByPid(Map<String, Object> params);

    List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndPid(Map<String, Object> params);

    /**
     * The only countersign selector here that takes typed arguments instead of a map.
     */
    List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndStartUserId(String taskId,String startUserId);

    /**
     * The task type is returned as a String inside the ProcessResult.
     */
    ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(Map<String, Object> map);


    /**
     * 获取在所有选择目标节点之后的所有节点信息
     */
    ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(String processInstanceId,
                                                                                     String taskId, String userId, String comment);
    /**
     * 获取在所有选择目标节点之后的所有和目标节点相通的节点信息
     */
    ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(String processInstanceId,
                                                                                     String taskId, String userId, String comment);


    /**
     * 依据任务主键获取完成内会签任务
     *
     * @param id
     * @param taskId
     * @return
     */
    ProcessResult<String> completeWaitingInnerCountersignByTaskId(String id, String taskId);



    /**
     * 添加待办委托人
     *
     * @param taskId
     * @param fromUser
     * @param toUser
     * @param type
     * @param nodeId
     * @return
     */
    ProcessResult<String> createDelegateDetail(String taskId, String fromUser, String toUser, String type,
                                               String nodeId) throws BpmnException;


    /**
     * Delegate-detail selectors and updates take a BpmnDelegateDetail as the filter or new values,
     * and return a raw list or an int.
     */
    List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndToUserId(BpmnDelegateDetail delegateDetail);

    int updateBpmnDelegateDetailStatusByTaskId(BpmnDelegateDetail delegateDetail);

    int updateBpmnDelegateDetailByTaskId(BpmnDelegateDetail delegateDetail);

    List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(BpmnDelegateDetail delegateDetail);


    /**
     * isToEnd is passed as a flag along with the execution info. BpmnException may be thrown.
     */
    ProcessResult<String> extractBpmnProcessToDestinationNode(
            BpmnExecutionInfo bpmnExecutionInfo, boolean isToEnd) throws BpmnException;


    ProcessResult<String> queryDelegateToUserIds(String processInstanceId, String taskId, String userId, String nodeId)
            throws BpmnException;

    /**
     * Returns nothing, so failure can be signalled only by BpmnException.
     */
    void handleEnd(String processInstanceId, String excType)
            throws BpmnException;



	/**
	 * Outcome is reported only through the ProcessResult; no checked exception is declared.
	 */
	ProcessResult<String> changeBpmnToStartTask(BpmnExecutionInfo bpmnExecutionInfo);

    /**
     * 提供对后续节点出现0 1的验证
     *
     * @param processInstanceId
     * @param taskId
     * @param userId
     * @param comment
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String processInstanceId, String taskId,
                                                                             String userId, String comment);

}
