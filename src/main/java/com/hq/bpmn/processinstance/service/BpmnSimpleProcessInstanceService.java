/*
 * Declares batch creation and finishing of simple process instances. batchInsertProcessInstance
 * takes, for one process definition, the ticket ids, a shared start time and the source and target
 * map collections, and reports through a BatchRecordResult; finishInstance takes an untyped
 * parameter map.
 */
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
     * @param processDefinitionId
     * @param procStatus
     * @param userId
     * @param ticketIds
     * @param bpmnType
     * @param maxNum
     * @param piStartTime
     * @param sourceMapSet
     * @param targetCollection
     * @param piIdAll
     * @return
     */
    BatchRecordResult batchInsertProcessInstance(String processDefinitionId,
                                                 int procStatus,
                                                 String userId,
                                                 List<String> ticketIds,
                                                 String bpmnType,
                                                 int maxNum,
                                                 Date piStartTime,
                                                 Set<Map<String, Object>> sourceMapSet,
                                                 List<List<Map<String, Object>>> targetCollection,
                                                 List<String> piIdAll);

    /**
     * The signature does not fix which keys are read from param, and the bare int result is the
     * only outcome the caller gets back.
     */
    int finishInstance(Map<String, Object> param);
}
