/*
 * Drives the chain process through the control endpoints and checks each effect in the engine and
 * the ACT_ tables, not only in the replies. chain creates the users, deploys the process and
 * starts one instance per ticket. step completes the current task along its first offered
 * transition. task and candidates then read the current task and its candidate users for the
 * assertions. Because task uses singleResult, the chain tests rely on one active task per ticket;
 * the parallel case lists the tasks instead.
 */
package com.hq.bpmn.processinstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.task.Task;
import org.junit.Test;

/**
 * 跳转（撤回、转办、返回、管理员跳转）、子任务、终止与删除、流程实例监控：chain 流程
 * （usertask1 候选 u1,u2 → usertask2 候选组 dept[u4] → usertask3 候选 u3）
 */
public class ProcessControlTest extends RuntimeTestSupport {

    private static final String PI = "/hqbpmn/processinstance/";

    /** 建用户、部署 chain 流程，按工单号各启动一个实例，返回流程类型 */
    private String chain(String k, String... tickets) throws Exception {
        user(k + "_starter");
        user(k + "_u1");
        user(k + "_u2");
        user(k + "_u3");
        // u4 joins the group k_dept, which user creates as a department when it is missing, so
        // usertask2 reaches u4 only through that group.
        user(k + "_u4", k + "_dept");
        String type = deploy("chain.bpmn20.xml", k);
        for (String t : tickets) {
            // Each ticket becomes the business key of its own instance, so the tickets must
            // differ; with no tickets, only the type is returned.
            assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", t, "bpmnType", type).getBoolean("success"));
        }
        return type;
    }

    /** 用户按 getProcess 给的第一条迁移线办理当前任务 */
    private void step(String type, String ticket, String userId) throws Exception {
        // The first entry that getProcess returns is sent back unchanged as bpmnProcess, so the
        // path taken is whatever the endpoint lists first for this user.
        JSONObject bp = pr("/getProcess", "userId", userId, "bpmnType", type, "ticketId", ticket)
                .getJSONArray("result").getJSONObject(0);
        assertTrue(pr("/setProcess", "userId", userId, "bpmnType", type, "ticketId", ticket, "bpmnProcess", bp.toString())
                .getBoolean("success"));
    }

    private Task task(String ticket) {
        // singleResult returns null when the ticket has no active task and throws when it has more
        // than one, so this helper fits only the serial chain.
        return engine.getTaskService().createTaskQuery().processInstanceBusinessKey(ticket).singleResult();
    }

    private Set<String> candidates(String taskId) {
        // Only user candidates are read: group candidates have a null USER_ID_ and are left out,
        // and the set ignores row order.
        return new HashSet<String>(jdbc.queryForList("select USER_ID_ from ACT_RU_IDENTITYLINK where TASK_ID_ = ?"
                + " and TYPE_ = 'candidate' and USER_ID_ is not null", String.class, taskId));
    }

    private Set<String> set(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    private long instances(String table, String ticket) {
        // table is concatenated into the SQL; callers pass only ACT_RU_EXECUTION or
        // ACT_HI_PROCINST, where zero rows mean the instance is not running or has no history.
        return jdbc.queryForObject("select count(*) from " + table + " where BUSINESS_KEY_ = ?", Long.class, ticket);
    }

    @Test
    public void retractTransferBackAndSkip() throws Exception {
        // The modulo keeps the suffix to at most five digits; k also serves as the only ticket.
        String k = "retract" + System.nanoTime() % 100000;
        String type = chain(k, k);
        step(type, k, k + "_u1");
        // After u1 completes usertask1, the single task is usertask2; its id is kept so its
        // history row can be read after the retract.
        String atTask2 = task(k).getId();

        // 撤回到 usertask1：任务按定义重新生成，usertask2 以 jump 结束
        JSONObject r = pr(PI + "retractBpmn", "bpmnType", type, "ticketId", k, "retractDestinationKey", "usertask1");
        assertTrue(r.toString(), r.getBoolean("success"));
        Task t = task(k);
        assertEquals("usertask1", t.getTaskDefinitionKey());
        assertEquals(set(k + "_u1", k + "_u2"), candidates(t.getId()));
        // The usertask2 task ended by the retract keeps a history row whose delete reason is
        // "jump".
        assertEquals("jump", jdbc.queryForObject("select DELETE_REASON_ from ACT_HI_TASKINST where ID_ = ?", String.class, atTask2));

        // 转办 u1 → u3：同一节点的新任务，候选人去掉 u1、加上 u3；原任务记 u1 办理
        r = pr(PI + "tranformDealAction", "bpmnType", type, "ticketId", k, "userId", k + "_u1", "taskId", t.getId(),
                "taskKey", "usertask1", "destUserId", k + "_u3");
        assertTrue(r.toString(), r.getBoolean("success"));
        Task moved = task(k);
        // The reply's result is the id of the task now active for the ticket.
        assertEquals(moved.getId(), r.getString("result"));
        assertEquals("usertask1", moved.getTaskDefinitionKey());
        assertEquals(set(k + "_u2", k + "_u3"), candidates(moved.getId()));
        // The transferred task's history row names u1 as assignee, although u1 was only a
        // candidate.
        assertEquals(k + "_u1", jdbc.queryForObject("select ASSIGNEE_ from ACT_HI_TASKINST where ID_ = ?", String.class, t.getId()));

        // u3 办到 usertask2，u4 返回 usertask1：候选人只是 usertask1 上次的办理人 u3
        step(type, k, k + "_u3");
        // u3, a candidate since the transfer, completes usertask1; u4 then sends usertask2 back,
        // acting through the dept group.
        r = pr(PI + "exeBackAction", "bpmnType", type, "ticketId", k, "userId", k + "_u4", "taskId", task(k).getId(),
                "taskKey", "usertask1");
        assertTrue(r.toString(), r.getBoolean("success"));
        t = task(k);
        assertEquals("usertask1", t.getTaskDefinitionKey());
        // Exact equality shows that the model candidates u1 and u2 are not restored on return.
        assertEquals(set(k + "_u3"), candidates(t.getId()));

        // 没有的节点：拒绝，任务不动
        r = pr(PI + "exeBackAction", "bpmnType", type, "ticketId", k, "userId", k + "_u1", "taskId", t.getId(), "taskKey", "nosuch");
        assertEquals("BPM_00041", r.getString("code"));
        assertEquals(t.getId(), task(k).getId());

        // 管理员跳到 usertask3，处理人为 u2
        r = pr("/hqbpmn/procInst/skipToDestinationNode", "bpmnType", type, "ticketId", k, "userId", k + "_u3",
                "taskId", t.getId(), "destinationKey", "usertask3", "destinationUserIds", k + "_u2");
        // destinationUserIds overrides the model's candidate for usertask3, so only u2 is
        // expected.
        assertTrue(r.toString(), r.getBoolean("success"));
        t = task(k);
        assertEquals("usertask3", t.getTaskDefinitionKey());
        assertEquals(t.getId(), r.getString("result"));
        assertEquals(set(k + "_u2"), candidates(t.getId()));
    }

    @Test
    public void retractFromTwoParallelTasks() throws Exception {
        String k = "parallel" + System.nanoTime() % 100000;
        user(k + "_starter");
        user(k + "_u1");
        String type = deploy("parallel.bpmn20.xml", k);
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k, "bpmnType", type).getBoolean("success"));
        step(type, k, k + "_u1");
        // Completing usertask1 leaves two active tasks, so the single-task helper cannot be used
        // here and the tasks are listed instead.
        assertEquals(2, engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k).count());

        // 两个并行任务都撤回到 usertask1
        JSONObject r = pr(PI + "retractBpmn", "bpmnType", type, "ticketId", k, "retractDestinationKey", "usertask1");
        assertTrue(r.toString(), r.getBoolean("success"));
        // Keys are gathered into a set, so the assertion holds for any number of remaining tasks,
        // provided at least one exists and every one is at usertask1.
        Set<String> keys = new HashSet<String>();
        for (Task t : engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k).list()) {
            keys.add(t.getTaskDefinitionKey());
        }
        assertEquals(set("usertask1"), keys);
    }

    @Test
    public void subTasks() throws Exception {
        String k = "subtask" + System.nanoTime() % 100000;
        String type = chain(k, k);
        // Right after the start, the only task is usertask1, which becomes the parent of the sub
        // task.
        String parent = task(k).getId();

        JSONObject r = pr("/createSubTask", "parentTaskId", parent, "assignee", k + "_u1", "subTaskName", "核对", "isProxy", "0");
        assertTrue(r.toString(), r.getBoolean("success"));
        // The sub task id is read from ACT_RU_TASK by its parent; queryForObject fails unless
        // exactly one sub task exists.
        String sub = jdbc.queryForObject("select ID_ from ACT_RU_TASK where PARENT_TASK_ID_ = ?", String.class, parent);
        assertEquals(k + "_u1", jdbc.queryForObject("select SUB_TASK_ASSIGNEE from ACT_HQ_SUB_TASK where TASK_ID = ?", String.class, sub));

        // 子任务按父任务名归组；本人未办的为 Y
        JSONArray subs = pr(PI + "getSubTask", "userId", k + "_u1", "bpmnType", type, "ticketId", k)
                .getJSONObject("result").getJSONArray("科长审批");
        // Sub tasks are grouped under their parent task's name, here 科长审批, the name of usertask1
        // in the chain file.
        assertEquals(1, subs.size());
        assertEquals(sub, subs.getJSONObject(0).getString("taskId"));
        assertEquals("Y", subs.getJSONObject(0).getString("isExecution"));
        assertEquals("0", subs.getJSONObject(0).getString("isProxy"));

        // exeSubTask needs only the task id; the runtime query returning null shows that the sub
        // task no longer runs.
        assertTrue(pr(PI + "exeSubTask", "taskId", sub).getBoolean("success"));
        assertNull(engine.getTaskService().createTaskQuery().taskId(sub).singleResult());
        subs = pr("/getSubTask", "userId", k + "_u1", "bpmnType", type, "ticketId", k)
                .getJSONObject("result").getJSONArray("科长审批");
        // The finished sub task is still listed, now with isExecution N; this read goes through
        // /getSubTask rather than the PI path.
        assertEquals("N", subs.getJSONObject(0).getString("isExecution"));
    }

    @Test
    public void stopDeleteAndEnd() throws Exception {
        String k = "stop" + System.nanoTime() % 100000;
        String type = chain(k, k + "a", k + "b", k + "c", k + "d");

        // 终止：运行实例删掉，历史留下；再终止时无实例
        JSONObject r = pr(PI + "stopBpmnProcess", "bpmnType", type, "ticketId", k + "a");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(0, instances("ACT_RU_EXECUTION", k + "a"));
        assertEquals(1, instances("ACT_HI_PROCINST", k + "a"));
        // Stopping the same ticket again finds no running instance and returns BPM_00012.
        r = pr(PI + "stopBpmnProcess", "bpmnType", type, "ticketId", k + "a");
        assertFalse(r.getBoolean("success"));
        assertEquals("BPM_00012", r.getString("code"));

        // 删除：运行和历史都删掉
        r = pr(PI + "deleteBpmnProcess", "bpmnType", type, "ticketId", k + "b");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(0, instances("ACT_RU_EXECUTION", k + "b"));
        assertEquals(0, instances("ACT_HI_PROCINST", k + "b"));

        // 办结：当前任务直连结束节点并完成，历史留下
        r = pr("/handleEnd", "bpmnProcess", "{}", "userId", k + "_u1", "bpmnType", type, "ticketId", k + "c");
        // bpmnProcess is an empty JSON object here; the end is reached from usertask1, where u1 is
        // a candidate.
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(0, instances("ACT_RU_EXECUTION", k + "c"));
        // END_ACT_ID_ records that the instance left through endevent1, and the usertask1 history
        // row names u1 as assignee.
        assertEquals("endevent1", jdbc.queryForObject("select END_ACT_ID_ from ACT_HI_PROCINST where BUSINESS_KEY_ = ?",
                String.class, k + "c"));
        assertEquals(k + "_u1", jdbc.queryForObject("select t.ASSIGNEE_ from ACT_HI_TASKINST t join ACT_HI_PROCINST p"
                + " on p.ID_ = t.PROC_INST_ID_ where p.BUSINESS_KEY_ = ? and t.TASK_DEF_KEY_ = 'usertask1'", String.class, k + "c"));

        // 按流程实例ID删除实例及历史
        JSONObject bp = new JSONObject();
        // Only processInstanceId is given, so this path does not depend on bpmnType or the ticket.
        bp.put("processInstanceId", task(k + "d").getProcessInstanceId());
        r = pr("/deleteProcess", "bpmnProcess", bp.toString());
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(0, instances("ACT_RU_EXECUTION", k + "d"));
        assertEquals(0, instances("ACT_HI_PROCINST", k + "d"));
    }

    @Test
    public void procInstAdministration() throws Exception {
        String k = "monitor" + System.nanoTime() % 100000;
        // Two instances with the same starter and the same candidates let the combined condition
        // query return two rows.
        String type = chain(k, k + "a", k + "b");
        String PA = "/hqbpmn/procInst/";
        // 按流程类型查时要分类表里有这一类
        assertTrue(pr("/hqbpmn/tempCategory/addTempCategory", "name", type, "category", type, "parentId", "#").getBoolean("success"));
        Task t = task(k + "a");
        String piId = t.getProcessInstanceId();

        boolean listed = false;
        // The unfiltered list holds instances from the whole database, so only the presence of
        // piId is checked; |= keeps a match once one is found.
        for (Object o : pr(PA + "queryProcInstInfo").getJSONArray("result")) {
            listed |= piId.equals(((JSONObject) o).getString("piId"));
        }
        assertTrue(listed);
        // piState "1", together with the category and the ticket, narrows the list to exactly this
        // instance.
        JSONArray list = pr(PA + "queryProcInstInfoByQueryCondition", "piState", "1", "pdCategory", type, "ticketId", k + "a")
                .getJSONArray("result");
        assertEquals(1, list.size());
        assertEquals(piId, list.getJSONObject(0).getString("piId"));
        // u2 is a candidate of usertask1 in both instances, so both tickets match and the first
        // row is at usertask1.
        list = pr(PA + "queryProcInstAllInfoByCondition", "pdCategory", type, "processStartUser", k + "_starter",
                "currentTaskUser", k + "_u2").getJSONArray("result");
        assertEquals(2, list.size());
        assertEquals("usertask1", list.getJSONObject(0).getString("actIds"));

        // 冻结、激活
        assertTrue(pr(PA + "suspendProcInstById", "piId", piId).getBoolean("success"));
        assertTrue(engine.getRuntimeService().createProcessInstanceQuery().processInstanceId(piId).singleResult().isSuspended());
        // With piState "2", the suspended instance is the only one found in the category.
        assertEquals(1, pr(PA + "queryProcInstInfoByQueryCondition", "piState", "2", "pdCategory", type).getJSONArray("result").size());
        assertTrue(pr(PA + "activateProcInstById", "piId", piId).getBoolean("success"));
        assertFalse(engine.getRuntimeService().createProcessInstanceQuery().processInstanceId(piId).singleResult().isSuspended());

        // 候选人：查、改；某环节的历史办理人
        JSONObject r = pr(PA + "queryCandidateUserByTaskId", "taskId", t.getId());
        // The task has the two model candidates, u1 and u2; without taskId the call reports
        // failure.
        assertEquals(2, r.getJSONArray("result").size());
        assertFalse(pr(PA + "queryCandidateUserByTaskId").getBoolean("success"));
        // candidateUserIdsStr is a JSON array of user ids; exact equality afterwards shows the old
        // candidates were removed, not just that u3 was added.
        r = pr(PA + "updateTaskCandidateUserInfo", "taskId", t.getId(), "candidateUserIdsStr", "[\"" + k + "_u3\"]");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(set(k + "_u3"), candidates(t.getId()));
        r = pr(PA + "queryHiTaskAssigneeInfoByPiIdAndTaskKey", "piId", piId, "destinationKey", "startevent_userTask");
        assertEquals(k + "_starter", r.getJSONArray("result").getJSONObject(0).getString("id"));

        // 删除：handleType 0 留历史，1 连历史删
        assertTrue(pr(PA + "deleteProcInstAllInfoByPiId", "piId", piId, "handleType", "0").getBoolean("success"));
        assertEquals(0, instances("ACT_RU_EXECUTION", k + "a"));
        assertEquals(1, instances("ACT_HI_PROCINST", k + "a"));
        assertTrue(pr(PA + "deleteProcInstAllInfoByPiId", "piId", task(k + "b").getProcessInstanceId(), "handleType", "1")
                .getBoolean("success"));
        assertEquals(0, instances("ACT_RU_EXECUTION", k + "b"));
        assertEquals(0, instances("ACT_HI_PROCINST", k + "b"));
    }
}
