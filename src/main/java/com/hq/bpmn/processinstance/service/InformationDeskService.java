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
     * Takes the same parameters as batchCompleteBpmnTaskWithNextTask below. Only the method name
     * separates the two, so check which one a caller needs.
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(BpmnExecutionInfo executionInfo, String type);

    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(BpmnExecutionInfo executionInfo, String type);

    /**
     * This overload skips BpmnExecutionInfo. The tasks arrive as one String and the per-ticket
     * variables as a BatchTicketVariable list.
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String processInstanceId, String tasks, List<BatchTicketVariable> jsonVariables, String userId);

    public ProcessResult<List<BpmnTicket>> queryHisTaskByUser(String userId);

    public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId);

    /**
     * Pairs with queryHisTasksAndCreateProcessByUser above. It takes the same userId but returns a
     * String in the ProcessResult instead of a BpmnTicket list.
     */
    public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId);


    public ProcessResult<String> queryHisTaskByUserSql(String userId);

    public ProcessResult<List<BpmnTicket>> queryHisTaskByUserAndCategory(String userId, String category);

    /**
     * Overloaded with queryBathCompleteSequence(BpmnExecutionInfo) further down. This form needs
     * only the nodeId.
     */
    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String nodeId);

    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String userId);

    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(BpmnExecutionInfo executionInfo, String nodeId);

    public ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId);

    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(Map<String, String> map);

    public ProcessResult<String> querySqlOfNativeWaitingTasksByUserCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(Map<String, String> where);

    public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo executionInfo);

    /**
     * Has the same signature as queryNativehisTasksByUserCategorySql above, so only the name tells
     * the two apart.
     */
    public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(BpmnExecutionInfo executionInfo);

    public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String processInstanceId, String taskId);

    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(BpmnExecutionInfo executionInfo);

    public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(BpmnExecutionInfo executionInfo);

    ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> bpmnTicketExtends);

    ProcessResult<List<BpmnTaskExtend>> selectAllTaskExtendInfo();

    /**
     * itemIdListAdd and itemNameListAdd are separate lists. Nothing in the signature ties their
     * lengths or order together.
     */
    ProcessResult<String> addNumberOfSubProcessMultiInstance(String processInstanceId, String nodeId, String itemListKey, List<String> itemIdListAdd, List<String> itemNameListAdd);

    /**
     * 批量执行bpmn任务到下一个节点,融合假动作和循环帅
     *
     * @param executionInfo
     * @param nodeId
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(BpmnExecutionInfo executionInfo, String nodeId);

    /**
     * 批量执行bpmn任务到下一个节点,融合假动作和循环帅
     *
     * @param executionInfo
     * @param nodeId
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(BpmnExecutionInfo executionInfo, String nodeId);

    /**
     * This method and the next take their filters as an untyped Map<String, String>, so key names
     * are not checked at compile time.
     */
    public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(Map<String, String> where);

    public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(Map<String, String> where);

    public ProcessResult<List<BpmnTask>> querySourceNodeAndDestinationNodeInfoBySequenceIdAndBpmnType(String sequenceId, String bpmnType);

    /**
     * Overloads the single-argument form above, adding a type String and an isSubprocess flag.
     */
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo executionInfo, String type, boolean isSubprocess);

    /**
     * 根据processInstanceHistoryDetail 得到已走过的路径（包括当前路径）
     *
     * @param results
     * @param sequenceId
     * @return
     */
    ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> results, String sequenceId);

    /**
     * 查询当前路径
     *
     * @param instanceId
     * @param processDefinitionKey
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPathSimple(String instanceId, String processDefinitionKey);

}
