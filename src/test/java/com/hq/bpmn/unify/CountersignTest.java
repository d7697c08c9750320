/*
 * Drives countersign.bpmn20.xml and chain.bpmn20.xml through the UnifyTestSupport helpers: start a
 * ticket, act on its task, then read the resulting node or the countersign tables. bpmnXml
 * rewrites the template by ticket prefix, so one file covers voters from the processor setting
 * (cs, cd), candidate-only voters (cc) and weighted votes (cw). The voting tests check which node
 * the instance lands on once every vote is cast. The inner countersign test follows the
 * ACT_HQ_RU_COUNTERSIGN and ACT_HQ_HI_COUNTERSIGN rows while the added signers finish. The
 * System.nanoTime suffix keeps each test's users, groups and tickets distinct.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.task.Task;
import org.junit.Test;

/**
 * 会签：模板里会签节点的表决，以及任务上的内部会签（加签）
 */
public class CountersignTest extends UnifyTestSupport {

    /**
     * Lists the open vote tasks at countersign1 for one ticket, ordered by assignee. The tests
     * expect the group's unassigned vote at index 0 and the named voters after it.
     */
    private List<Task> votes(String k) {
        return engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k).taskDefinitionKey("countersign1")
                .orderByTaskAssignee().asc().list();
    }

    /**
     * cc 开头的工单用去掉处理人设置的 countersign.bpmn20.xml：会签人只由节点的候选人、候选组给出；
     * cw 开头的工单给 u2、u3 各 0.5 的权重，组 board 的一票没有权重
     */
    @Override
    protected String bpmnXml(String file, String k) {
        String xml = super.bpmnXml(file, k);
        // For a key such as cw42, inserts a weight field {"cw42_u2":"0.5","cw42_u3":"0.5"} before
        // approveCondition. The board group's vote is left without a weight.
        if (k.startsWith("cw")) {
            return xml.replace("<activiti:field name=\"approveCondition\"", "<activiti:field name=\"weight\" stringValue='{\""
                    + k + "_u2\":\"0.5\",\"" + k + "_u3\":\"0.5\"}'/><activiti:field name=\"approveCondition\"");
        }
        // The regex drops the single-quoted processor attribute together with the candidateGroup
        // attribute right after it, so voters come only from the node's candidates. It matches
        // only that exact attribute order and spacing. Any other prefix gets the template
        // unchanged.
        return k.startsWith("cc") ? xml.replaceAll(" processor='[^']*' candidateGroup=\"[^\"]*\"", "") : xml;
    }

    @Test
    public void votesDecideTheTransition() throws Exception {
        // countersign.bpmn20.xml：会签人 u2、u3 和组 board（组员 u4）由节点的处理人设置给出，approveCondition 1 要求全票同意
        String k = "cs" + System.nanoTime(), u2 = k + "_u2";
        // u4 is made a member of the board group, so the group's vote can be cast by u4.
        user(k + "_u4", k + "_board");
        start("countersign.bpmn20.xml", k, "starter", "u1", "u2", "u3");
        // Submitting flow2 from the drafting task is what opens the three vote tasks checked next.
        assertTrue(act(k, k + "_u1", "flow2").getBoolean("success"));
        List<Task> votes = votes(k);
        assertEquals(3, votes.size());
        assertEquals(u2, votes.get(1).getAssignee());
        assertEquals(k + "_board", engine.getTaskService().getIdentityLinksForTask(votes.get(0).getId()).get(0).getGroupId());

        // 每人只有自己的一票，组的一票由组员投；最后一票同意，但已有一票不同意：走不通过的连线回到拟稿
        assertTrue(act(k, u2, "flow4").getBoolean("success"));
        // Once u2 has voted, getProcess offers u2 nothing more on this ticket.
        assertEquals(0, pr(PI + "getProcess", "userId", u2, "ticketId", k, "bpmnType", "C" + k).getJSONArray("result").size());
        assertTrue(act(k, k + "_u4", "flow3").getBoolean("success"));
        assertTrue(act(k, k + "_u3", "flow3").getBoolean("success"));
        // The earlier flow4 vote already breaks the unanimous condition. Still, the instance only
        // moves back to usertask1 after u4 and u3 have also voted.
        assertEquals("usertask1", task(k).getTaskDefinitionKey());

        // Second round: u1 submits again, and all three vote flow3, so the unanimous condition
        // holds and the instance reaches usertask2.
        act(k, k + "_u1", "flow2");
        for (String voter : new String[] { "u2", "u3", "u4" }) {
            act(k, k + "_" + voter, "flow3");
        }
        assertEquals("usertask2", task(k).getTaskDefinitionKey());
    }

    @Test
    public void candidatesOfTheNodeVoteWithoutProcessor() throws Exception {
        String k = "cc" + System.nanoTime();
        user(k + "_u4", k + "_board");
        start("countersign.bpmn20.xml", k, "starter", "u1", "u2", "u3");
        assertTrue(act(k, k + "_u1", "flow2").getBoolean("success"));
        List<Task> votes = votes(k);
        // The assignees are compared as one joined string, so a failure shows all three at once.
        // Without the processor setting, the board member u4 receives an assigned task instead of
        // a group task.
        assertEquals("[" + k + "_u2, " + k + "_u3, " + k + "_u4]", "[" + votes.get(0).getAssignee() + ", "
                + votes.get(1).getAssignee() + ", " + votes.get(2).getAssignee() + "]");
        for (String voter : new String[] { "u2", "u3", "u4" }) {
            assertTrue(act(k, k + "_" + voter, "flow3").getBoolean("success"));
        }
        assertEquals("usertask2", task(k).getTaskDefinitionKey());
    }

    @Test
    public void weightedVotesCountAVoterWithoutWeightAsZero() throws Exception {
        String k = "cw" + System.nanoTime();
        user(k + "_u4", k + "_board");
        start("countersign.bpmn20.xml", k, "starter", "u1", "u2", "u3");
        assertTrue(act(k, k + "_u1", "flow2").getBoolean("success"));
        // u2 and u3 each add 0.5 and u4, voting for the unweighted group, adds 0. The total of 1.0
        // still carries the vote to usertask2.
        for (String voter : new String[] { "u2", "u3", "u4" }) {
            JSONObject r = act(k, k + "_" + voter, "flow3");
            assertTrue(r.toString(), r.getBoolean("success"));
        }
        assertEquals("usertask2", task(k).getTaskDefinitionKey());
    }

    @Test
    public void deletingAnInstanceWithOpenVotesKeepsItsHistory() throws Exception {
        String k = "cd" + System.nanoTime();
        user(k + "_u4", k + "_board");
        start("countersign.bpmn20.xml", k, "starter", "u1", "u2", "u3");
        act(k, k + "_u1", "flow2");
        assertEquals(3, votes(k).size());
        // All three vote tasks belong to one instance, so the id is read from the first.
        String piId = votes(k).get(0).getProcessInstanceId();

        JSONObject r = pr("/hqbpmn/procInst/deleteProcInstAllInfoByPiId", "piId", piId, "handleType", "0");
        assertTrue(r.toString(), r.getBoolean("success"));
        // The runtime instance is gone while its historic record remains, even though votes were
        // still open at deletion.
        assertEquals(0, engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(k).count());
        assertEquals(1, engine.getHistoryService().createHistoricProcessInstanceQuery().processInstanceBusinessKey(k).count());
    }

    @Test
    public void innerCountersignAndItsInfo() throws Exception {
        String k = "ic" + System.nanoTime();
        start("chain.bpmn20.xml", k, "starter", "u1", "c1", "c2");
        String taskId = task(k).getId(), u1 = k + "_u1";
        // Adds c1 and c2, given as one comma-separated destUserId, as inner signers on u1's open
        // task. The call returns "2" for these two signers.
        JSONObject r = pr(PI + "innerCountersignAction", "bpmnType", "C" + k, "ticketId", k, "userId", u1, "taskId", taskId,
                "taskKey", "usertask1", "destUserId", k + "_c1," + k + "_c2");
        assertEquals("2", r.getString("result"));
        // Every runtime countersign row for the task carries the task id as P_ID_. With distinct,
        // queryForObject sees exactly one value; a second distinct value would make it throw.
        assertEquals(taskId, jdbc.queryForObject("select distinct P_ID_ from ACT_HQ_RU_COUNTERSIGN where TASK_ID_ = ?", String.class, taskId));
        JSONArray waiting = pr("/getCountersignInfo", "userId", u1, "taskId", taskId).getJSONArray("result");
        assertEquals(2, waiting.size());

        // 被加签人的办理选项只有“结束会签”等；结束时写历史的意见
        String comment = "[{'name':'bpmnComment','type':'String','value':'ok'}]";
        // The fourth act argument is a variable list carrying bpmnComment. On finishing, this
        // value is written to the history row.
        JSONObject over = act(k, k + "_c1", "over_innerCountersign", comment);
        assertEquals("接收成功", over.getString("message"));
        Map<String, Object> hi = jdbc.queryForMap("select * from ACT_HQ_HI_COUNTERSIGN where TASK_ID_ = ? and ASSIGNEE_ = ?", taskId, k + "_c1");
        assertEquals("ok", hi.get("COMMENT_"));
        // After c1 finishes, only c2 remains in the waiting list.
        assertEquals(1, pr("/getCountersignInfo", "userId", u1, "taskId", taskId).getJSONArray("result").size());

        // 都结束后，发起人看到的是历史
        act(k, k + "_c2", "over_innerCountersign", comment);
        // Both runtime rows are removed once the last signer has finished.
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from ACT_HQ_RU_COUNTERSIGN where TASK_ID_ = ?", Integer.class, taskId));
        waiting = pr(PI + "getCountersignInfo", "userId", u1, "taskId", taskId).getJSONArray("result");
        assertEquals(2, waiting.size());
        // Once the runtime rows are gone, the info call returns both history entries with their
        // comments.
        assertEquals("ok", waiting.getJSONObject(1).getString("comment"));
        // The inner countersign never moves the instance; the task stays at usertask1.
        assertEquals("usertask1", task(k).getTaskDefinitionKey());
    }
}
