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
     * @param processInstanceId
     * @param destinationNode
     * @param nodeId
     * @param nodeName
     * @param priority
     * @param taskCandidateUsers
     * @param categoryId
     * @param candidateGroups
     * @param category
     * @param status
     * @param tenantId
     * @return
     */
    BatchRecordResult batchInsertRuTaskWithDestination(String processInstanceId,
                                                       PvmActivity destinationNode,
                                                       String nodeId,
                                                       Map<String, String> nodeName,
                                                       int priority,
                                                       List<String> taskCandidateUsers,
                                                       String categoryId,
                                                       Map<String, String> candidateGroups,
                                                       String category,
                                                       int status,
                                                       String tenantId);

    /**
     * 批量插入任务，用于提交任务
     * @param processInstanceId
     * @param nextTasks
     * @param priority
     * @param taskCandidateUsers
     * @param candidateGroups
     * @param category
     * @param status
     * @return
     */
    BatchRecordResult batchInsertNextTaskWithPrevTask(String processInstanceId,
                                                      List<BpmnSimpleTask> nextTasks,
                                                      int priority,
                                                      String taskCandidateUsers,
                                                      String candidateGroups,
                                                      String category,
                                                      int status);

    /**
     * 批量完成任务
     * @param processInstanceId
     * @param nextTasks
     * @param userId
     * @param status
     * @return
     */
    BatchRecordResult batchCompleteWaitingTask(String processInstanceId, List<BpmnSimpleTask> nextTasks, String userId, int status);

    /**
     * 完成任务
     * @param processInstanceId
     * @param nodeId
     * @param userName
     * @param comment
     * @return
     */
    int completeWaitingTask(String processInstanceId, String nodeId, String userName, String comment);

    /**
     * 从上一个任务中创建下一个任务
     * @param nextTask
     * @return
     */
    int createNextTaskFromPrevTask(BpmnSimpleTask nextTask);

    /**
     * 完成任务并创建下一个任务
     * @param nextTask
     * @param prevTaskId
     * @param prevTaskName
     * @param prevProcessInstanceId
     * @param prevTaskCultrueId
     * @param category
     * @return
     */
    int finishTaskAndCreateNext(BpmnSimpleTask nextTask, String prevTaskId, String prevTaskName,
                                String prevProcessInstanceId, String prevTaskCultrueId, String category);

    /**
     * 使用简单任务办结单据
     * @param tasks
     * @param processInstanceId 用于验证办结网关条件是否满足
     * @param preTaskId 用于修改上一个节点
     * @param zhenguPosition 收件人填"1"，分送人填"2",null填"-1"
     * @param category
     * @return
     */
    ProcessResult<List<BpmnBatchCompleteResult>> completeTaskList(List<String> tasks,
                                                                  String preTaskId,
                                                                  String processInstanceId,
                                                                  String zhenguPosition,
                                                                  String category,
                                                                  String userId,
                                                                  String fromDeptId,
                                                                  String tenantId);

    /**
     * 查询流程实例status最高的简单任务并封装执法的bpmn任务
     * @param processInstanceId
     * @param nodeId
     * @param processDefinition
     * @param parentDefinition
     * @param edges 需要根据网关id加上节点位置和类型信息
     * @param structures 这里要包括节点的下级机构（执法网关也要找到本级机构再配置下级）
     * @param vars
     * @param createTaskId
     * @param isSubprocess
     * @param gatewayCondition
     * @param ruleType
     * @return
     */
    BpmnBatchProcessResult batchQueryWaitTaskList(String processInstanceId, List<String> nodeId,
                                                  ProcessDefinitionEntity processDefinition,
                                                  ProcessDefinitionEntity parentDefinition,
                                                  List<BpmnSequenceExtend> edges,
                                                  List<BpmnSequenceIdentityLink> structures,
                                                  Map<String, Object> vars,
                                                  String createTaskId,
                                                  boolean isSubprocess,
                                                  Set<String> gatewayCondition,
                                                  Map<String, Map<String, Boolean>> ruleType);

    /**
     * 从上一个任务中创建下一个任务
     * @param processInstanceId
     * @param nextTasks
     * @param priority
     * @param userId
     * @param candidateGroups
     * @param category
     * @param status
     * @return
     */
    BatchRecordResult batchInsertNextTaskWithCurrentTask(String processInstanceId, List<BpmnSimpleTask> nextTasks,
                                int priority, String userId, String candidateGroups, String category, int status);

    /**
     * 批量删除任务，用于删除流程实例
     * @param simpleTasks
     * @param status
     * @return
     */
    BatchRecordResult batchDeleteTask(List<BpmnSimpleTask> simpleTasks, int status);
}
