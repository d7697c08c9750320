/*
 * Creates process instance rows for many tickets in one call, and closes a single instance.
 * batchInsertProcessInstance gives each ticket a fresh id and builds a row map for it. It fills
 * the caller's collections, splits the rows into batches sized by maxNum, and inserts each batch.
 * It then reports the id-to-ticket map, the inserted row count and the time spent. finishInstance
 * updates one instance's status and end time by its id.
 */
package com.hq.bpmn.processinstance.service.impl.simple;

import com.hq.bpmn.common.simplebean.BatchRecordResult;
import com.hq.bpmn.common.simpleutil.CollectionCapacityUtil;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuExecutionDaoSimple;
import com.hq.bpmn.processinstance.service.BpmnSimpleProcessInstanceService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnSimpleProcessInstanceServiceImpl implements BpmnSimpleProcessInstanceService {

    @Autowired
    private BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple;

    public void setBpmnActRuExecutionDaoSimple(BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple) {
        this.bpmnActRuExecutionDaoSimple = bpmnActRuExecutionDaoSimple;
    }

    /**
     * piIdAll, sourceMapSet and targetCollection belong to the caller and are filled in place. A
     * ticket listed twice gets two ids, and both entries stay in procTicketIdMap because it is
     * keyed by id.
     */
    @Override
    public BatchRecordResult batchInsertProcessInstance(String processDefinitionId, int procStatus, String userId, List<String> ticketIds, String bpmnType, int maxNum,
                                                        Date piStartTime, Set<Map<String, Object>> sourceMapSet,
                                                        List<List<Map<String, Object>>> targetCollection, List<String> piIdAll){
        BatchRecordResult batchRecordResult = new BatchRecordResult();
        //id:流程实例ID作为key, TICKET_ID作为value
        Map<String, String> procTicketIdMap = new HashMap<>();
        for(String ticketId: ticketIds){
            // Removing the hyphens from a random UUID leaves a 32-character hex id.
            String id = UUID.randomUUID().toString().replace("-", "");
            piIdAll.add(id);
            Map<String,Object> map = new HashMap<>();
            map.put("id", id);
            map.put("businessKey", ticketId);
            map.put("procDefId", processDefinitionId);
            map.put("procStatus", procStatus);
            map.put("bpmnType", bpmnType);
            map.put("procStartTime", piStartTime);
            map.put("procStartUserId", userId);
            procTicketIdMap.put(id, ticketId);
            sourceMapSet.add(map);
        }
        CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
        long s1 ;
        long e1 ;
        long r1 = 0;
        long r1_1 = 0;
        // r1 adds up only the milliseconds spent inside the batch insert calls, and r1_1 adds up
        // the row counts returned by each batch.
        for(List<Map<String, Object>> list: targetCollection){
            s1 = System.currentTimeMillis();
            r1_1 += this.bpmnActRuExecutionDaoSimple.batchInsertRuExecution(list);
            e1 = System.currentTimeMillis();
            r1 += (e1 - s1);
        }
        batchRecordResult.setProcTicketIdMap(procTicketIdMap);
        batchRecordResult.setNumberOfRecords(r1_1);
        batchRecordResult.setTimeSpend(r1);
        return batchRecordResult;
    }

    /**
     * Only id, procStatus and endTime are passed to the DAO; any other keys in param are ignored.
     * The return value is the DAO's update count.
     */
    @Override
    public int finishInstance(Map<String, Object> param){
        Map<String, Object> map = new HashMap<>();
        map.put("id", param.get("id"));
        map.put("procStatus", param.get("procStatus"));
        map.put("endTime", param.get("endTime"));
        return bpmnActRuExecutionDaoSimple.updateByInstanceId(map);
    }
}
