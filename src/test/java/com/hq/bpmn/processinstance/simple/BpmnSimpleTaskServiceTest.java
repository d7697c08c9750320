/*
 * Runs the simple engine's services in order over two tickets. It inserts the instances and their
 * first tasks in batches, completes both tasks and inserts their successors, moves ticket 1 to the
 * end node and finishes its instance, and then deletes ticket 2's open task. Results are read back
 * through the task DAO and with plain SQL on ACT_HQ_PROCINST and ACT_HQ_TASKINST.
 */
package com.hq.bpmn.processinstance.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.*;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.simplebean.BatchRecordResult;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.BpmnSimpleProcessInstanceService;
import com.hq.bpmn.processinstance.service.BpmnSimpleTaskService;

/**
 * 简版引擎：建实例、建待办、完成并流转、结束实例，再读回 ACT_HQ_PROCINST / ACT_HQ_TASKINST
 */
public class BpmnSimpleTaskServiceTest extends WebTestBase {

    @Autowired
    private BpmnSimpleProcessInstanceService instanceService;
    @Autowired
    private BpmnSimpleTaskService taskService;
    @Autowired
    private BpmnActRuTaskDaoSimple taskDao;

    @Test
    public void createCompleteAndFinishSimpleProcess() {
        String type = "simpleType1", t1 = "simpleTicket1", t2 = "simpleTicket2";
        List<String> piIds = new ArrayList<>();
        // piIds starts empty and receives the new instance ids, which the next call uses together
        // with the returned ticket map. The value 100 is passed as the batch size.
        BatchRecordResult pis = instanceService.batchInsertProcessInstance("simplePd:1", 0, "starter1", Arrays.asList(t1, t2),
                type, 100, new Date(), new HashSet<>(), new ArrayList<>(), piIds);
        assertEquals(2, pis.getNumberOfRecords());
        // Inserts one created task at usertask1 for each instance, which gives 2 records for the 2
        // tickets.
        BatchRecordResult first = taskService.batchInsertRuTaskWithDestination("simplePd:1", null, type,
                pis.getProcTicketIdMap(), 100, piIds, "starter1", null, "usertask1", 0, "created");
        assertEquals(2, first.getNumberOfRecords());

        List<BpmnSimpleTask> waiting = taskDao.queryWaitingTaskByTicketids(new ArrayList<>(Arrays.asList(t1, t2)));
        assertEquals(2, waiting.size());
        // The row order of the waiting list is not relied on; w1 is picked as ticket 1's task.
        BpmnSimpleTask w1 = waiting.get(0).getBusinesskey().equals(t1) ? waiting.get(0) : waiting.get(1);
        assertEquals(type, w1.getProcessDefinitionCategory());
        assertEquals(1, w1.getTaskType());
        // In this engine a first task's execution id equals its instance id.
        assertEquals(w1.getProcessInstanceId(), w1.getExecutionId());

        // 两张工单一起完成并流转到 usertask2，再把工单1流转到结束节点并结束实例
        assertEquals(2, taskService.batchCompleteWaitingTask("u2", waiting, "completed", 100).getNumberOfRecords());
        // Each successor at usertask2 links back through previousTaskId to the task it follows.
        assertEquals(2, taskService.batchInsertNextTaskWithPrevTask(type, waiting, 0, "completed", "usertask2", "第二步", 100).getNumberOfRecords());
        BpmnSimpleTask next = taskDao.queryWaitingTaskByTicketids(new ArrayList<>(Collections.singletonList(t1))).get(0);
        assertEquals(w1.getId(), next.getPreviousTaskId());
        assertEquals("u2", taskDao.queryTaskById(w1.getId()).get(0).getAssignee());
        // This ends next with the message 同意 and writes an already ended task at endevent1 whose
        // PREV_TASK_ID_ is next's id and whose TASK_TYPE_ is 6, as the queries below read back.
        assertEquals(1, taskService.finishTaskAndCreateNext(next, "u3", "completed", "completed", "endevent1", "同意"));
        Map<String, Object> end = new HashMap<>();
        end.put("id", w1.getProcessInstanceId());
        end.put("procStatus", 1);
        end.put("endTime", new Date());
        // finishInstance takes a map of id, procStatus and endTime, and a procStatus of 1 is read
        // back for ticket 1.
        assertEquals(1, instanceService.finishInstance(end));

        assertEquals(Integer.valueOf(1), jdbc.queryForObject("select PROC_STATUS_ from ACT_HQ_PROCINST where BUSINESS_KEY_ = ?", Integer.class, t1));
        assertEquals("starter1", jdbc.queryForObject("select START_USER_ID_ from ACT_HQ_PROCINST where BUSINESS_KEY_ = ?", String.class, t2));
        assertEquals("同意", jdbc.queryForObject("select MESSAGE_ from ACT_HQ_TASKINST where ID_ = ?", String.class, next.getId()));
        assertEquals(Integer.valueOf(6), jdbc.queryForObject(
                "select TASK_TYPE_ from ACT_HQ_TASKINST where PREV_TASK_ID_ = ? and END_TIME_ is not null", Integer.class, next.getId()));
        assertEquals(0, taskDao.queryWaitingTaskByTicketids(new ArrayList<>(Collections.singletonList(t1))).size());

        // 删除工单2的待办
        List<BpmnSimpleTask> open2 = taskDao.queryWaitingTaskByTicketids(new ArrayList<>(Collections.singletonList(t2)));
        assertNull(open2.get(0).getEndTime());
        assertEquals(1, taskService.batchDeleteTask(open2, 100).getNumberOfRecords());
        // Ticket 2 had two task rows (the completed usertask1 and the open usertask2), and the
        // deletion leaves 1.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from ACT_HQ_TASKINST where BUSINESS_KEY_ = ?", Integer.class, t2));
    }
}
