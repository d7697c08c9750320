/*
 * Declares the free-flow operations on process instances: jumping to another task, stopping or
 * deleting instances, batch revoke and return, one-step completion, changing who waits on a task,
 * finishing sub-processes, and keeping to-read, inner countersign and delegation records. Most
 * operations report through ProcessResult, wrapping either a String or a list of
 * BpmnBatchCompleteResult, while the countersign and delegation lookups return plain lists or
 * ints. Batch operations take their ticket ids packed into one String, together with a variable
 * String. Methods that declare BpmnException can fail both through the result and through that
 * checked exception, so their callers must handle both.
 */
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
     * Takes every input from the execution info alone; a variant further down adds destination
     * users, a task id and a delete flag as separate arguments.
     */
    ProcessResult<String> changeBpmnToDesinationTask(BpmnExecutionInfo bpmnExecutionInfo);


    /**
     * Stopping and the delete right after share this shape: execution info in,
     * ProcessResult<String> out, with no checked exception declared.
     */
    ProcessResult<String> stopBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo);

    ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo);


    /**
     * The batch form answers with a list of BpmnBatchCompleteResult instead of a single String,
     * though it still takes one execution info.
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
     * @param userId
     * @param bpmnType
     * @param ticketIds
     * @param variable
     * @return
     */

    ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId, String bpmnType,
                                                                     String ticketIds, String variable);

    /**
     * Has the same four String parameters as batchRevokeBpmnTask and the two
     * queryBatch...AfterTargetNodeInfo methods, so a caller can pass identical userId, bpmnType,
     * ticketIds and variable arguments to any of them.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType,
                                                                     String ticketIds, String variable);


    /**
     * Needs a BpmnProcess alongside the execution info and may throw the checked BpmnException.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> runOneStepCompleteProcess(BpmnExecutionInfo bpmnExecutionInfo,
                                                                           BpmnProcess bpmnProcess) throws BpmnException;

    /**
     * Has the same result type as runOneStepCompleteProcess but takes only the execution info; it
     * also declares BpmnException.
     */
    ProcessResult<List<BpmnBatchCompleteResult>> oneStepComplete(BpmnExecutionInfo bpmnExecutionInfo) throws BpmnException;


    /**
     * groupIds and userIds are separate arguments; isDelete is a plain flag.
     */
    ProcessResult<String> modifyTaskWaitingTransactorByTaskId(String taskId, String groupIds, String userIds,
                                                              boolean isDelete);


    /**
     * Destination users arrive as one String rather than as a list; isDelete is a plain flag, and
     * BpmnException is declared.
     */
    ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(BpmnExecutionInfo bpmnExecutionInfo,
                                                                                     String destinationUsers, String taskId, boolean isDelete)
            throws BpmnException;
/**
 * 识别并记录所有子流程下的所有起始时间子流程
 *
 * @param bpmnType
 * @param ticketId
 * @param userId
 * @param taskId
 * @param variable
 * @return
 */

    ProcessResult<String> finishSubProcessProcessInstance(String bpmnType, String ticketId, String userId,
                                                          String taskId, String variable) throws BpmnException;

    /**
     * 识别并将结束流程所有正在流程子流程中的人脱离子流程并生成历史轨迹保留
     * @param bpmnType
     * @param ticketId
     * @param userId
     * @param taskId
     * @return
     */
    ProcessResult<String> finishProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId);



    /**
     * 自由流程的混合流程启动
     * @param bpmnExecutionInfo
     * @param destinationUsers
     * @param taskId
     * @param isDelete
     * @return
     */
    ProcessResult<String> executeHybridProcessOfFreedomProcess(BpmnExecutionInfo bpmnExecutionInfo,
                                                               String destinationUsers, String taskId, boolean isDelete) throws BpmnException;



    /**
     * 创建待读信息
     *
     * @param ticketId
     * @param taskId
     * @param title
     * @param userIds
     * @param bpmnType
     * @param readingType
     * @param launchUserId
     * @return
     */

    ProcessResult<String> createWaitingReading(String ticketId, String taskId, String title, String userIds,
                                               String bpmnType, String readingType, String launchUserId) throws BpmnException;



    /**
     * Takes the same first three arguments as executeHybridProcessOfFreedomProcess, but has no
     * isDelete flag and declares no checked exception.
     */
    ProcessResult<String> freedomBpmnSkip(BpmnExecutionInfo bpmnExecutionInfo,
                                          String destinationUsers, String taskId);
    /**
     *  创建待办内会签任务
     * @param taskId
     * @param pId
     * @param userIds
     * @param lunchUserId
     * @return
     */
    ProcessResult<String> createWaitingInnerCountersign(String taskId, String pId,
                                                        String userIds,String lunchUserId);
    /**
     * 转换待办内会签任务
     *
     * @param id
     * @param userIds
     * @param lunchUserId
     * @param comment
     * @return
     */
    ProcessResult<String> transformWaitingInnerCountersign(String id, String userIds,
                                                           String lunchUserId,String comment);
    /**
     * 完成内会签任务
     *
     * @param id
     * @param comment
     * @return
     */

    ProcessResult<String> completeWaitingInnerCountersign(String id, String comment);


    /**
     * The countersign selects from here on return bare lists with no ProcessResult wrapper, so no
     * code or message comes back with them.
     */
    List<BpmnCountersign> selectWaitingInnerCountersignByUid(Map<String, Object> params);

    /**
     * Takes the same untyped parameter map as the previous select; the keys it reads are fixed by
     * the implementation, not by this signature.
     */
    List<BpmnCountersign> selectWaitingInnerCountersignByStartUid(Map<String, Object> params);


    List<BpmnCountersign> selectWaitingInnerCountersignByPid(Map<String, Object> params);

    List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndPid(Map<String, Object> params);

    /**
     * Unlike the map-based selects around it, this lookup takes the task id and the start user id
     * as two explicit Strings.
     */
    List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndStartUserId(String taskId,String startUserId);

    /**
     * Takes an untyped map but, unlike the neighbouring selects, wraps its String answer in a
     * ProcessResult.
     */
    ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(Map<String, Object> param);


    /**
     * 获取在所有选择目标节点之后的所有节点信息
     */
    ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(String userId,
                                                                                     String bpmnType, String ticketIds, String variable);
    /**
     * 获取在所有选择目标节点之后的所有和目标节点相通的节点信息
     */
    ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(String userId,
                                                                                     String bpmnType, String ticketIds, String variable);


    /**
     * 依据任务主键获取完成内会签任务
     *
     * @param taskId
     * @param comment
     * @return
     */
    ProcessResult<String> completeWaitingInnerCountersignByTaskId(String taskId, String comment);



    /**
     * 添加待办委托人
     *
     * @param ticketId
     * @param taskId
     * @param userId
     * @param bpmnType
     * @param toUserIds
     * @return
     */
    ProcessResult<String> createDelegateDetail(String ticketId, String taskId, String userId, String bpmnType,
                                               String toUserIds) throws BpmnException;


    /**
     * The delegate-detail methods from here take a BpmnDelegateDetail object as input rather than
     * separate ids.
     */
    List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndToUserId(BpmnDelegateDetail delegateDetail);

    /**
     * Both updates return a bare int with no ProcessResult wrapper.
     */
    int updateBpmnDelegateDetailStatusByTaskId(BpmnDelegateDetail delegateDetail);

    int updateBpmnDelegateDetailByTaskId(BpmnDelegateDetail delegateDetail);

    List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(BpmnDelegateDetail delegateDetail);


    /**
     * isDelete is passed as a flag along with the execution info. BpmnException may be thrown.
     */
    ProcessResult<String> extractBpmnProcessToDestinationNode(
            BpmnExecutionInfo bpmnExecutionInfo, boolean isDelete) throws BpmnException;


    /**
     * User ids are passed as one String and the answer comes back as a ProcessResult<String>;
     * BpmnException is declared.
     */
    ProcessResult<String> queryDelegateToUserIds(String userIds, String ticketId, String bpmnType, String taskId)
            throws BpmnException;

    /**
     * Returns nothing, so this method can report failure only by throwing BpmnException or an
     * unchecked exception.
     */
    void handleEnd(String taskId, String userId)
            throws BpmnException;



	/**
	 * Takes only the execution info and declares no checked exception, like
	 * changeBpmnToDesinationTask.
	 */
	ProcessResult<String> changeBpmnToStartTask(BpmnExecutionInfo bpmnExecutionInfo);

    /**
     * 提供对后续节点出现0 1的验证
     *
     * @param userId
     * @param bpmnType
     * @param ticketIds
     * @param variable
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String userId, String bpmnType,
                                                                             String ticketIds, String variable);

}
