package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.simplebean.BatchRecordResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;

/**
 * 简单任务服务
 */
public interface BpmnSimpleTaskService {

    /**
     * 批量插入任务，用于创建流程实例
     * @param processDefinitionId
     * @param destinationPvmActivity
     * @param bpmnType
     * @param procTickeIdMap
     * @param maxNum
     * @param piIdAll
     * @param userId
     * @param procTaskMap
     * @param taskDefKey
     * @param hasTaskCandidate
     * @param createReason
     * @return
     */
    BatchRecordResult batchInsertRuTaskWithDestination(String processDefinitionId,
                                                       PvmActivity destinationPvmActivity,
                                                       String bpmnType,
                                                       Map<String, String> procTickeIdMap,
                                                       int maxNum,
                                                       List<String> piIdAll,
                                                       String userId,
                                                       Map<String, String> procTaskMap,
                                                       String taskDefKey,
                                                       int hasTaskCandidate,
                                                       String createReason);

    /**
     * 批量插入任务，用于提交任务
     * @param bpmnType
     * @param oldWaitingTaskList
     * @param hasTaskCandidate
     * @param createReason
     * @param taskDefKey
     * @param description
     * @param maxNum
     * @return
     */
    BatchRecordResult batchInsertNextTaskWithPrevTask(String bpmnType,
                                                      List<BpmnSimpleTask> oldWaitingTaskList,
                                                      int hasTaskCandidate,
                                                      String createReason,
                                                      String taskDefKey,
                                                      String description,
                                                      int maxNum);

    /**
     * 批量完成任务
     * @param currentUserId
     * @param oldWaitingTaskList
     * @param deleteReason
     * @param maxNum
     * @return
     */
    BatchRecordResult batchCompleteWaitingTask(String currentUserId, List<BpmnSimpleTask> oldWaitingTaskList, String deleteReason, int maxNum);

    /**
     * 完成任务
     * @param taskId
     * @param currentUserId
     * @param deleteReason
     * @param message
     * @return
     */
    int completeWaitingTask(String taskId, String currentUserId, String deleteReason, String message);

    /**
     * 从上一个任务中创建下一个任务
     * @param preTask
     * @return
     */
    int createNextTaskFromPrevTask(BpmnSimpleTask preTask);

    /**
     * 完成任务并创建下一个任务
     * @param task
     * @param currentUserId
     * @param createReason
     * @param deleteReason
     * @param nextTaskDefinitionKey
     * @param message
     * @return
     */
    int finishTaskAndCreateNext(BpmnSimpleTask task, String currentUserId, String createReason,
                                String deleteReason, String nextTaskDefinitionKey, String message);

    /**
     * 使用简单任务办结单据
     * @param taskList
     * @param currentUserId 用于验证办结网关条件是否满足
     * @param ticketId 用于修改上一个节点
     * @param createReason 收件人填"1"，分送人填"2",null填"-1"
     * @param deleteReason
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> completeTaskList(List<String> taskList,
                                                                  String ticketId,
                                                                  String currentUserId,
                                                                  String createReason,
                                                                  String deleteReason,
                                                                  String message,
                                                                  String processDefinitionId,
                                                                  String processInstanceId);

    /**
     * 查询流程实例status最高的简单任务并封装执法的bpmn任务
     * @param userId
     * @param ticketIdList
     * @param pdeEnable
     * @param pde
     * @param sequenceExtendsByBatTraAndPdIdListEnable 需要根据网关id加上节点位置和类型信息
     * @param sequenceIdentityByPdIdListEnable 这里要包括节点的下级机构（执法网关也要找到本级机构再配置下级）
     * @param variablesMap
     * @param bpmnBatchTransition
     * @param isReturnNextNodeInfo
     * @param ticketIds
     * @param resultMap
     * @return
     */
    BpmnBatchProcessResult batchQueryWaitTaskList(String userId, List<String> ticketIdList,
                                                  ProcessDefinitionEntity pdeEnable,
                                                  ProcessDefinitionEntity pde,
                                                  List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable,
                                                  List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable,
                                                  Map<String, Object> variablesMap,
                                                  String bpmnBatchTransition,
                                                  boolean isReturnNextNodeInfo,
                                                  Set<String> ticketIds,
                                                  Map<String, Map<String, Boolean>> resultMap);

    /**
     * 从上一个任务中创建下一个任务
     * @param bpmnType
     * @param currentTaskList
     * @param hasTaskCandidate
     * @param createReason
     * @param taskDefKey
     * @param description
     * @param maxNum
     * @return
     */
    BatchRecordResult batchInsertNextTaskWithCurrentTask(String bpmnType, List<BpmnSimpleTask> currentTaskList,
                                int hasTaskCandidate, String createReason, String taskDefKey, String description, int maxNum);

    /**
     * 批量删除任务，用于删除流程实例
     * @param endTaskList
     * @param maxNum
     * @return
     */
    BatchRecordResult batchDeleteTask(List<BpmnSimpleTask> endTaskList, int maxNum);
}
