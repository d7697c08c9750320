/*
 * Exercises the scanBpmnLog endpoints. It looks up the template by category, ticket and definition
 * key, checks the history path and the node layout from spliceBpmnLogInfo, and runs variable
 * queries on running instances. node finds a path entry by task key, because entries started in
 * the same millisecond can come back in any order. The second test checks the template lookup
 * after a ticket is stopped and started again.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.RuntimeService;
import org.junit.Test;

/**
 * 日志查看：scanBpmnLog/* 的九个接口
 */
public class ScanBpmnLogTest extends UnifyTestSupport {

    private static final String L = "/hqbpmn/scanBpmnLog/";

    /**
     * Returns the first entry with this task key, or null. A null makes the caller's getString
     * fail with a NullPointerException.
     */
    private JSONObject node(JSONArray path, String taskKey) {
        for (Object o : path) {
            if (taskKey.equals(((JSONObject) o).getString("taskKey"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    public void templatePathLayoutAndVariables() throws Exception {
        String k = "lg" + System.nanoTime(), cat;
        user(k + "_d", k + "_dept");
        cat = start("chain.bpmn20.xml", k, "starter", "u1");
        act(k, k + "_u1", "flow2");
        // The template row that has a DEPLOYMENT_ID is the deployed one for the category.
        String temDefId = jdbc.queryForObject("select ID from ACT_HQ_TEM_DEF where CATEGORY = ? and DEPLOYMENT_ID is not null",
                String.class, cat);

        assertEquals(temDefId, pr(L + "findTemDefByBpmnTypeAndTicketId", "ticketId", k, "bpmnType", cat).getJSONObject("result").getString("id"));
        // Listing the same category twice against one ticket still resolves to the deployed
        // template.
        JSONArray defs = pr(L + "findTemDefByBpmnTypesAndTicketIds", "ticketId", k, "bpmnType", cat + "," + cat).getJSONArray("result");
        assertEquals(temDefId, defs.getJSONObject(0).getString("id"));
        // With two tickets against one category, the raw response body is the text "null".
        assertEquals("null", call(L + "findTemDefByBpmnTypesAndTicketIds", "ticketId", k + ",x", "bpmnType", cat).getContentAsString());
        JSONObject def = pr(L + "findTemDefByPdKey", "pdKey", "P" + k).getJSONObject("result");
        // The definition key is "P" plus k, and the returned content includes the usertask3 node.
        assertTrue(def.getString("contentBytesStr").contains("\"usertask3\""));

        // 历史路径：开始、发起人任务、已办的 usertask1，待办的 usertask2（候选组）
        JSONArray path = pr(L + "findAllNodesHitoryPath", "ticketId", k, "bpmnType", cat).getJSONArray("result");
        // （同一毫秒开始的节点先后不定，按节点取）
        assertEquals(4, path.size());
        assertEquals(k + "_u1", node(path, "usertask1").getString("assignee"));
        assertEquals("提交处长", node(path, "usertask2").getString("sequenceName"));
        // For a candidate-group task, assigneeName is the "候选组：" prefix followed by the group id.
        assertEquals("候选组：" + k + "_dept", node(path, "usertask2").getString("assigneeName"));

        // The layout request asks for three nodes per line, starting at left 10 and top 20.
        JSONObject layout = pr(L + "spliceBpmnLogInfo", "ticketId", k, "bpmnType", cat, "showLogType", "0",
                "perLineNodeNumber", "3", "initStartNodeLeft", "10", "initStartNodeTop", "20").getJSONObject("result");
        JSONObject nodes = layout.getJSONObject("nodes");
        assertEquals(4, nodes.size());
        // Node keys are taskKey_index; usertask2 is the fourth node, index 3.
        assertEquals("UserTask", nodes.getJSONObject("usertask2_3").getString("type"));
        assertEquals(3, layout.getJSONObject("lines").size());
        // 一行排开：开始节点在 left 10，其后 140、205 的步长
        for (Object key : nodes.keySet()) {
            // The index is the text after the last underscore.
            int i = Integer.parseInt(((String) key).replaceAll(".*_", ""));
            // left comes from the index: 0 gives 10, 1 gives 150, 2 gives 355, 3 gives 560. All
            // four nodes keep top 20 even though perLineNodeNumber is 3.
            assertEquals(i == 0 ? 10 : 150 + 205 * (i - 1), nodes.getJSONObject((String) key).getInt("left"));
            assertEquals(20, nodes.getJSONObject((String) key).getInt("top"));
        }

        // 变量查询：会签人、会签组、是否发起子流程、子执行流程
        String pi = task(k).getProcessInstanceId();
        // A second instance of the same definition lets the multi-execution query show that it
        // picks only instances that have the variable.
        String other = engine.getRuntimeService().startProcessInstanceByKey("P" + k).getId();
        RuntimeService rs = engine.getRuntimeService();
        rs.setVariable(pi, "counterSignOfUsers", k + "_u1");
        rs.setVariable(other, "counterSignOfGroups", k + "_dept");
        rs.setVariable(pi, "fire", "yes");
        rs.setVariable(pi, "subProcessExecutionId", new ArrayList<String>(Arrays.asList("e1", "e2")));
        // For execution pi, the call returns the counterSignOfUsers value.
        assertEquals(k + "_u1", pr(L + "findVariableByNameAndExecutionId", "executionId", pi).getString("result"));
        JSONArray groups = pr(L + "selectVariableByNameAndExecutionIds", "executionIds", pi + "," + other).getJSONArray("result");
        // Only the other instance has counterSignOfGroups, so one row comes back for the two ids.
        assertEquals(1, groups.size());
        assertEquals(k + "_dept", groups.getJSONObject(0).getString("groupName"));
        assertEquals("yes", pr(L + "queryIsFireSubprocess", "varName", "fire", "procInstId", pi).getString("result"));
        // The list variable comes back as a JSON array in insertion order.
        assertEquals("[\"e1\",\"e2\"]", pr(L + "selectSubExecutionIdsByParentExecutionId", "executionIdParent", pi)
                .getJSONArray("result").toString());
    }

    @Test
    public void templateOfATicketStoppedAndStartedAgain() throws Exception {
        String k = "lr" + System.nanoTime();
        String cat = start("chain.bpmn20.xml", k, "starter", "u1");
        // The ticket is stopped and then started again under the same category.
        assertTrue(pr(PI + "stopBpmnProcess", "bpmnType", cat, "ticketId", k).getBoolean("success"));
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k, "bpmnType", cat).getBoolean("success"));
        String temDefId = jdbc.queryForObject("select ID from ACT_HQ_TEM_DEF where CATEGORY = ? and DEPLOYMENT_ID is not null",
                String.class, cat);

        JSONObject r = pr(L + "findTemDefByBpmnTypeAndTicketId", "ticketId", k, "bpmnType", cat);
        assertTrue(r.toString(), r.getBoolean("success"));
        // The lookup still resolves to the deployed template for the restarted ticket.
        assertEquals(temDefId, r.getJSONObject("result").getString("id"));
    }
}
