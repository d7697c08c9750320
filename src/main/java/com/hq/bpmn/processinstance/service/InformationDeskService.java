/*
 * Gathers the front-desk BPMN operations into one contract: batch creation and batch completion of
 * process instances, waiting and history task queries per user, custom-button and transition
 * lookups, history import and path queries. Most results are wrapped in ProcessResult. Many list
 * queries are paired with a variant that takes the same inputs and returns a single String. The
 * batch-complete methods, queryBatchBpmnPreAction and queryBatchCompleteAfterTargetNodeInfo all
 * accept a bpmnBatchTransition String.
 */
package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.unify.bean.BatchTicketVariable;

import java.util.List;
import java.util.Map;

/**
 * 聚合服务
 */
public interface InformationDeskService {

    /**
     * 创建bpmn流程实例并完成初始任务
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(BpmnExecutionInfo executionInfo);

    /**
     * Takes the same inputs and returns the same result type as batchCompleteBpmnTaskWithNextTask.
     * Only the name separates completing tasks from completing them and moving on to a next task.
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition);

    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition);

    /**
     * This overload skips BpmnExecutionInfo. bpmnType arrives as one String and the per-ticket
     * variables as a BatchTicketVariable list.
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables, String bpmnBatchTransition);

    /**
     * queryHisTaskByUserSql takes the same single userId but returns one String instead of a
     * ticket list.
     */
    public ProcessResult<List<BpmnTicket>> queryHisTaskByUser(String userId);

    public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId);

    /**
     * Returns a String for the same single userId that queryHisTasksAndCreateProcessByUser takes.
     */
    public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId);


    public ProcessResult<String> queryHisTaskByUserSql(String userId);

    public ProcessResult<List<BpmnTicket>> queryHisTaskByUserAndCategory(String userId, String bpmnType);

    /**
     * Overloaded with queryBathCompleteSequence(BpmnExecutionInfo) further down. This form needs
     * only the bpmnType.
     */
    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String bpmnType);

    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String userId);

    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition);

    public ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId);

    /**
     * Three methods take the same BpmnExecutionInfo and differ only in result. This one returns
     * BpmnTicket objects, querySqlOfNativeWaitingTasksByUserCategory returns a String, and
     * queryNativeWaitingTasksByUserCategory returns untyped row maps.
     */
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(BpmnExecutionInfo executionInfo);

    /**
     * Parameters arrive as a String-to-String map, so the implementation decides which keys are
     * read, and a missing key is not caught at compile time.
     */
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(Map<String, String> map);

    public ProcessResult<String> querySqlOfNativeWaitingTasksByUserCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(Map<String, String> paramMap);

    public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo executionInfo);

    public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(BpmnExecutionInfo executionInfo);

    /**
     * Returns a single BpmnSequenceExtend rather than a list. bpmnType and bpmnBatchTransition are
     * adjacent Strings, so swapped arguments still compile.
     */
    public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String bpmnType, String bpmnBatchTransition);

    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(BpmnExecutionInfo executionInfo);

    /**
     * Returns a String inside ProcessResult rather than a count or list of the imported records.
     */
    ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> bpmnTicketExtendList);

    /**
     * Takes no argument, so the caller cannot narrow the result.
     */
    ProcessResult<List<BpmnTaskExtend>> selectAllTaskExtendInfo();

    /**
     * candidateUserIds and candidateGroupIds are separate lists. Nothing in the signature ties their
     * lengths or order together.
     */
    ProcessResult<String> addNumberOfSubProcessMultiInstance(String bpmnType, String ticketId, String actId, List<String> candidateUserIds, List<String> candidateGroupIds);

    /**
     * 批量执行bpmn任务到下一个节点,融合假动作和循环帅
     *
     * @param bpmnExecutionInfo
     * @param bpmnBatchTransition
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition);

    /**
     * 批量执行bpmn任务到下一个节点,融合假动作和循环帅
     *
     * @param bpmnExecutionInfo
     * @param bpmnBatchTransition
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition);

    /**
     * Has exactly the same signature as queryNativeEverHiTasksByGroupCategorySql, so only the name
     * chosen decides which query runs.
     */
    public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(Map<String, String> map);

    public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(Map<String, String> map);

    /**
     * sequenceId and bpmnType are adjacent Strings, so an exchanged pair still compiles.
     */
    public ProcessResult<List<BpmnTask>> querySourceNodeAndDestinationNodeInfoBySequenceIdAndBpmnType(String sequenceId, String bpmnType);

    /**
     * Overloads the single-argument form above, adding a year String and a currentYear flag.
     */
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo bpmnExecutionInfo, String year, boolean currentYear);

    /**
     * 根据processInstanceHistoryDetail 得到已走过的路径（包括当前路径）
     *
     * @param listMap
     * @param string
     * @return
     */
    ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap, String string);

    /**
     * 查询当前路径
     *
     * @param bpmnType
     * @param ticketId
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPathSimple(String bpmnType, String ticketId);

}
