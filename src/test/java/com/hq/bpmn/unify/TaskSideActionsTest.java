/*
 * Tests reading circulation, delegation and pretend-finish through BpmnService and the
 * process-instance endpoints, using the UnifyTestSupport helpers. Each test builds a key from
 * System.nanoTime(), and that key prefixes its users, ticket and category so the tests' rows in
 * the shared tables stay apart. Delegation is set up through the delegate endpoint before the
 * delegate acts. Pretend-finish and its cancel are each run twice: the first call's effects on
 * runtime and history tables are checked, and the second call must fail with an error code.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.Task;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.unify.service.BpmnService;

/**
 * 传阅、运行时的委托、假结束（无 URL，经 bpmnService）
 */
public class TaskSideActionsTest extends UnifyTestSupport {

    @Autowired
    private BpmnService bpmnService;

    /**
     * Unboxes the single count(*) value; count(*) always yields one non-null row, so the unboxing
     * cannot meet null.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    public void readingPerUserThenToHistory() throws Exception {
        String k = "rd" + System.nanoTime();
        start("chain.bpmn20.xml", k, "starter", "u1");
        String taskId = task(k).getId();
        // Two readers go in one comma-separated destUserId, and the call must answer with result
        // "2".
        assertEquals("2", pr(PI + "readingDealAction", "bpmnType", "C" + k, "ticketId", k, "taskId", taskId,
                "destUserId", k + "_r1," + k + "_r2", "readingType", "1", "userId", k + "_u1").getString("result"));
        // queryForMap needs exactly one row, so this also proves r1 got a single runtime reading
        // row.
        Map<String, Object> row = jdbc.queryForMap("select * from ACT_HQ_RU_READING where ASSIGNEE = ?", k + "_r1");
        assertEquals("usertask1", row.get("TASK_KEY"));
        assertEquals(k, row.get("BUSINESS_KEY"));
        assertEquals(k + "_u1", row.get("LUNCH_USER"));
        // The second reader's row is still waiting, independent of r1's.
        assertEquals(1, bpmnService.queryWaitingReadingTasksByUser(k + "_r2").getResult().size());

        // Completing for r1 alone must remove only r1's runtime row, as the checks below show.
        assertTrue(bpmnService.completeWaitingReading(taskId, "已阅", k + "_r1").isSuccess());
        assertEquals(0, count("select count(*) from ACT_HQ_RU_READING where ASSIGNEE = ?", k + "_r1"));
        // r1's comment is kept in the history table, on a row with an end time.
        assertEquals("已阅", jdbc.queryForObject("select COMMENT_ from ACT_HQ_HI_READING where ASSIGNEE = ? and END_TIME is not null",
                String.class, k + "_r1"));
        // One runtime row left for the task means r2's reading is untouched.
        assertEquals(1, count("select count(*) from ACT_HQ_RU_READING where TASK_ID = ?", taskId));
    }

    /** 工单 k 的 usertask1 候选人 u2 委托给 d */
    private void startWithDelegation(String k) throws Exception {
        // Creates the delegator u2 and the delegate d as users besides the starter and u1.
        start("chain.bpmn20.xml", k, "starter", "u1", "u2", "d");
        // The start and end bounds are set wide so the current time falls between them.
        assertTrue(pr("/hqbpmn/bpmnDelegate/saveOrUpdateDelegate", "jsonDataStr", "{userId:'" + k + "_u2',toUserId:'" + k
                + "_d',bpmnType:'C" + k + "',startTime:'2020-01-01',endTime:'2099-12-31'}").getBoolean("success"));
    }

    @Test
    public void delegateTakesAndCompletesTheTask() throws Exception {
        String k = "dg" + System.nanoTime(), d = k + "_d";
        startWithDelegation(k);
        Task t = task(k);

        // Receiving first is the path this test covers; the next test skips it.
        ProcessResult<String> received = bpmnService.receiveTask(t.getId(), d);
        assertEquals("接收成功", received.getMessage());
        assertEquals(d, task(k).getAssignee());
        // d picks the option with id flow2, which must move the ticket to usertask2.
        assertTrue(act(k, d, "flow2").getBoolean("success"));
        assertEquals("usertask2", task(k).getTaskDefinitionKey());
        // History keeps d as the assignee of the completed first task.
        assertEquals(d, engine.getHistoryService().createHistoricTaskInstanceQuery().taskId(t.getId()).singleResult().getAssignee());
    }

    @Test
    public void delegateCompletesWithoutReceiving() throws Exception {
        String k = "dc" + System.nanoTime(), d = k + "_d";
        startWithDelegation(k);
        String taskId = task(k).getId();

        // d acts on the task directly, without first receiving it.
        assertTrue(act(k, d, "flow2").getBoolean("success"));
        assertEquals("usertask2", task(k).getTaskDefinitionKey());
        HistoricTaskInstance done = engine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
        assertEquals(d, done.getAssignee());
        // The finished task records d as assignee while the owner stays the delegator u2.
        assertEquals(k + "_u2", done.getOwner());
    }

    @Test
    public void pretendFinishAndCancel() throws Exception {
        String k = "pf" + System.nanoTime(), cat;
        cat = start("chain.bpmn20.xml", k, "starter", "u1");
        // The hi query reads the end activity recorded for the process instance.
        String pi = task(k).getProcessInstanceId(), hi = "select END_ACT_ID_ from ACT_HI_PROCINST where ID_ = ?";
        // Pretend-finish must suspend the open task, record an end activity and one endEvent row,
        // and give the task an end time while it stays in runtime.
        assertTrue(bpmnService.pretendFinishProcess(cat, k, k + "_u1").isSuccess());
        assertTrue(task(k).isSuspended());
        assertEquals("endevent1", jdbc.queryForObject(hi, String.class, pi));
        assertEquals(1, count("select count(*) from ACT_HI_ACTINST where PROC_INST_ID_ = ? and ACT_TYPE_ = 'endEvent'", pi));
        assertNotNull(engine.getHistoryService().createHistoricTaskInstanceQuery().taskId(task(k).getId()).singleResult().getEndTime());
        // Pretend-finishing an already pretend-finished ticket is refused with code BPM_00035.
        assertEquals("BPM_00035", bpmnService.pretendFinishProcess(cat, k, k + "_u1").getCode());

        // Cancelling must undo each effect checked above: task active, no end activity, no
        // endEvent row, no end time.
        assertTrue(bpmnService.cancelPretendFinishProcess(cat, k).isSuccess());
        assertFalse(task(k).isSuspended());
        assertNull(jdbc.queryForObject(hi, String.class, pi));
        assertEquals(0, count("select count(*) from ACT_HI_ACTINST where PROC_INST_ID_ = ? and ACT_TYPE_ = 'endEvent'", pi));
        assertNull(engine.getHistoryService().createHistoricTaskInstanceQuery().taskId(task(k).getId()).singleResult().getEndTime());
        // A second cancel is refused with code BPM_00037.
        assertEquals("BPM_00037", bpmnService.cancelPretendFinishProcess(cat, k).getCode());
    }
}
