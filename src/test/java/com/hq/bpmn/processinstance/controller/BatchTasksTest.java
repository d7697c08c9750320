/*
 * Covers the waiting and completed task lists, delegation, batch completion, and batch revoke and
 * return, mostly on batch.bpmn20.xml. The fields k and cat hold the current key and category.
 * start, or the gateway test, must set them first, because ok replaces every "#" in its parameters
 * with k. rows reduces each result list to sorted "ticket:node[:code]" strings, so a whole reply
 * compares as one string regardless of order.
 */
package com.hq.bpmn.processinstance.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONObject;

import org.activiti.engine.TaskService;
import org.junit.Test;

import com.hq.bpmn.common.util.HqBpmnSqlUtils;
import com.hq.bpmn.processinstance.RuntimeTestSupport;

/**
 * 待办、已办、批量流转、批量撤回/退回（模板 batch.bpmn20.xml：usertask1 候选人 u1 可撤回，
 * usertask2 候选组 dept 可退回，usertask3 候选人 u3；三条出线的批量变量都是 k_pass）
 */
public class BatchTasksTest extends RuntimeTestSupport {

    private String k;
    private String cat;

    /** 部署、建用户，以 starter 启动工单 k+a、k+b */
    private void start() throws Exception {
        k = "batch" + System.nanoTime() % 1000000000;
        cat = deploy("batch.bpmn20.xml", k);
        user(k + "_starter");
        user(k + "_u1");
        user(k + "_u2", k + "_dept");
        user(k + "_u3");
        user(k + "_d1");
        for (String t : new String[] {"a", "b"}) {
            assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k + t, "bpmnType", cat).getBoolean("success"));
        }
    }

    private JSONObject ok(String url, String... params) throws Exception {
        for (int i = 0; i < params.length; i++) {
            // Each "#" becomes k, including inside JSON strings, so "#_u1" with k "batch42"
            // becomes "batch42_u1".
            params[i] = params[i].replace("#", k);
        }
        JSONObject pr = pr("/hqbpmn/" + url, params);
        // Only the overall success is asserted; failures for single tickets still arrive inside
        // the result with success true, as the BPM_00014 and BPM_00015 checks show.
        assertTrue(pr.toString(), pr.getBoolean("success"));
        return pr;
    }

    /** 结果列表的“工单:节点[:错误码]”，工单号去掉前缀 k，排序 */
    private String rows(JSONObject pr) {
        List<String> rows = new ArrayList<String>();
        for (Object o : pr.getJSONArray("result")) {
            JSONObject r = (JSONObject) o;
            String code = r.optString("code");
            // optString yields an empty string for a missing code, so no suffix is added. For
            // ticket k+"a" at usertask1 the row is "a:usertask1"; an empty taskKey with a code
            // gives "a::BPM_00014".
            rows.add(r.getString("ticketId").substring(k.length()) + ":" + r.getString("taskKey") + (code.isEmpty() ? "" : ":" + code));
        }
        Collections.sort(rows);
        // Sorting makes the joined string independent of the order in which the endpoint returns
        // rows.
        return String.join(",", rows);
    }

    private String waiting(String user) throws Exception {
        return rows(ok("process/findWaitingTasksByUserAndCategory", "userId", user, "bpmnType", cat));
    }

    private String taskId(String ticket) {
        return engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k + ticket).singleResult().getId();
    }

    @Test
    public void waitingListsBatchCompleteAndCompletedList() throws Exception {
        start();
        // The delegation from u1 to d1 for this category spans a window that covers the run, so d1
        // sees u1's tasks.
        ok("bpmnDelegate/saveOrUpdateDelegate", "jsonDataStr",
                "{userId:'#_u1',toUserId:'#_d1',bpmnType:'" + cat + "',startTime:'2000-01-01',endTime:'2999-12-31'}");
        // 候选人 u1 与受托人 d1 都看到 usertask1
        assertEquals("a:usertask1,b:usertask1", rows(ok("process/findWaitingTasksByUser", "userId", "#_u1")));
        assertEquals("a:usertask1,b:usertask1", waiting("#_d1"));
        String sql = ok("process/getSqlOfWaitingTask", "userId", "#_d1", "bpmnType", cat).getString("result");
        // The endpoint returns the same SQL text that HqBpmnSqlUtils builds, and running that SQL
        // finds both waiting tasks.
        assertEquals(HqBpmnSqlUtils.selectWaitingTasksByUserAndTypeSql(k + "_d1", cat), sql);
        assertEquals(2, jdbc.queryForList(sql).size());

        // 批量按钮与批量前置信息
        ok("templateCustomButton/addBpmnTempCustomButton", "buttonName", "#_pass", "buttonKey", "#_pass", "buttonType", "1",
                "buttonOrder", "1", "deptId", "#");
        // Key k_pass matches the batch variable on the outgoing transitions; the pre info asks for
        // a comment and names the panel k_panel.
        JSONObject pre = ok("process/getBatchBpmnPre", "bpmnType", cat, "bpmnBatchTransition", "#_pass").getJSONObject("result");
        assertTrue(pre.getBoolean("needComment"));
        assertEquals(k + "_panel", pre.getString("openPanel"));
        JSONObject button = ok("process/getBatchSequence", "bpmnType", cat, "userId", "#_u1").getJSONArray("result").getJSONObject(0);
        assertEquals(k + "_pass", button.getString("buttonKey"));

        // 按工单号批量完成：结果只有工单号；需意见的连线把 bpmnComment 记为批注
        assertEquals("a:,b:", rows(ok("process/batchCompleteTasks", "userId", "#_u1", "bpmnType", cat, "bpmnBatchTransition",
                "#_pass", "ticketIds", "#a,#b", "variable", "[{name:'bpmnComment',value:'同意'}]")));
        String piA = engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(k + "a").singleResult().getId();
        // The bpmnComment variable became the first comment of instance a.
        assertEquals("同意", engine.getTaskService().getProcessInstanceComments(piA).get(0).getFullMessage());
        assertEquals("a:usertask1,b:usertask1", rows(ok("process/completedTask", "userId", "#_u1", "bpmnType", cat)));

        // 组成员 u2 看到 usertask2；b 的任务指派给 u3 后，u3 以处理人看到它
        assertEquals("a:usertask2,b:usertask2", waiting("#_u2"));
        engine.getTaskService().setAssignee(taskId("b"), k + "_u3");
        // Assigning the task directly through TaskService is enough for u3, who is outside
        // usertask2's candidate group, to see ticket b.
        assertEquals("b:usertask2", waiting("#_u3"));

        // 按工单变量批量完成：结果带下一节点；u1 已无这些工单的待办
        String batch = "[{tickets:['#a','#b'],ticketVariables:[{name:'amount',value:'5'}]}]";
        // Each group in batchTicketVariables names tickets and the variables set on all of them;
        // the reply gives the node each ticket reached.
        assertEquals("a:usertask3,b:usertask3", rows(ok("process/batchCompleteTasks", "userId", "#_u2", "bpmnType", cat,
                "bpmnBatchTransition", "#_pass", "batchTicketVariables", batch)));
        // amount was sent as the string "5" and is read back as that string.
        assertEquals("5", engine.getRuntimeService().getVariable(piA, "amount"));
        // u1 has no task left on these tickets, so each row carries BPM_00014 with an empty
        // taskKey while the call as a whole succeeds.
        assertEquals("a::BPM_00014,b::BPM_00014", rows(ok("process/batchCompleteTasks", "userId", "#_u1", "bpmnType", cat,
                "bpmnBatchTransition", "#_pass", "batchTicketVariables", batch)));

        // 最后一个任务批量完成，实例结束
        assertEquals("a:endEvent,b:endEvent", rows(ok("process/batchCompleteTasks", "userId", "#_u3", "bpmnType", cat,
                "bpmnBatchTransition", "#_pass", "batchTicketVariables", batch)));
        // No running instance remains for the key, and both instances are finished in history.
        assertEquals(0, engine.getRuntimeService().createProcessInstanceQuery().processDefinitionKey("P" + k).count());
        assertEquals(2, engine.getHistoryService().createHistoricProcessInstanceQuery().processDefinitionKey("P" + k).finished().count());
        assertEquals("a:usertask3,b:usertask3", rows(ok("process/completedTask", "userId", "#_u3", "bpmnType", cat)));
    }

    @Test
    public void batchRevokeAndReturn() throws Exception {
        start();
        ok("process/batchCompleteTasks", "userId", "#_u1", "bpmnType", cat, "bpmnBatchTransition", "#_pass", "ticketIds", "#a,#b");
        // left is ticket a's usertask2 task, whose history row is checked after the revoke.
        String left = taskId("a");

        // u1 撤回 a 到 usertask1（可撤回），u2 未办过 usertask1，不能撤回 b
        JSONObject revoked = ok("processinstance/batchRevokeBpmnTask", "userId", "#_u1", "bpmnType", cat, "ticketIds", "#a");
        assertEquals("a:usertask1", rows(revoked));
        assertEquals(k + "_starter", revoked.getJSONArray("result").getJSONObject(0).getString("prevHiTaskUserId"));
        assertEquals("b::BPM_00015", rows(ok("processinstance/batchRevokeBpmnTask", "userId", "#_u2", "bpmnType", cat, "ticketIds", "#b")));
        TaskService ts = engine.getTaskService();
        // The recreated usertask1 task carries task_type_001 "4" as a local variable and u1 as its
        // first identity link.
        assertEquals("4", ts.getVariableLocal(taskId("a"), "task_type_001"));
        assertEquals(k + "_u1", ts.getIdentityLinksForTask(taskId("a")).get(0).getUserId());
        // The history of the revoked usertask2 task names the revoker u1 as assignee.
        assertEquals(k + "_u1", engine.getHistoryService().createHistoricTaskInstanceQuery().taskId(left).singleResult().getAssignee());

        // u2 把 b 从 usertask2（可退回）退回 usertask1
        left = taskId("b");
        assertEquals("b:usertask1", rows(ok("processinstance/batchReturnBpmnTask", "userId", "#_u2", "bpmnType", cat, "ticketIds", "#b")));
        // The return sets task_type_001 to "3" and records u2, who returned the task, as assignee
        // of the old task.
        assertEquals("3", ts.getVariableLocal(taskId("b"), "task_type_001"));
        assertEquals(k + "_u2", engine.getHistoryService().createHistoricTaskInstanceQuery().taskId(left).singleResult().getAssignee());
        assertEquals("a:usertask1,b:usertask1", waiting("#_u1"));
    }

    @Test
    public void batchCompleteTakesThePermittedGatewayExit() throws Exception {
        // batch-gateway.bpmn20.xml：usertask1 的批量线 k_pass 进网关，u1 有网关出线 flow4（到 usertask3）的权限
        k = "bgw" + System.nanoTime() % 1000000000;
        // Only the starter and u1 exist; the reply shows ticket a reaching usertask3.
        cat = deploy("batch-gateway.bpmn20.xml", k);
        user(k + "_starter");
        user(k + "_u1");
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k + "a", "bpmnType", cat).getBoolean("success"));
        assertEquals("a:usertask3", rows(ok("process/batchCompleteTasks", "userId", "#_u1", "bpmnType", cat,
                "bpmnBatchTransition", "#_pass", "batchTicketVariables", "[{tickets:['#a'],ticketVariables:[]}]")));
    }
}
