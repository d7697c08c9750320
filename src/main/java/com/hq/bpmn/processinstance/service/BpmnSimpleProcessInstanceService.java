package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.common.simplebean.BatchRecordResult;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 简单流程实例服务
 */
public interface BpmnSimpleProcessInstanceService {
    /**
     * 批量插入流程实例
     *
     * @param processDefinitionKey
     * @param version
     * @param startUserId
     * @param assignees
     * @param businessKey
     * @param status
     * @param startTime
     * @param jsonVariables
     * @param jsonTickets
     * @param jsonPaths
     * @return
     */
    BatchRecordResult batchInsertProcessInstance(String processDefinitionKey,
                                                 int version,
                                                 String startUserId,
                                                 List<String> assignees,
                                                 String businessKey,
                                                 int status,
                                                 Date startTime,
                                                 Set<Map<String, Object>> jsonVariables,
                                                 List<List<Map<String, Object>>> jsonTickets,
                                                 List<String> jsonPaths);

    /**
     * Takes the task as an untyped Map<String, Object> rather than a BpmnSimpleTask, so its keys
     * are not checked at compile time. The result is a bare int, unlike the BatchRecordResult
     * returned by the batch insert above.
     */
    int finishInstance(Map<String, Object> task);
}
