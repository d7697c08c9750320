/*
 * Runs onestep.bpmn20.xml and chain.bpmn20.xml through the process-instance endpoints. It checks
 * one-step completion, the path, history and node views, a retract followed by a free transfer,
 * and the variable, form and business-table lookups. deploy, pr and user come from
 * RuntimeTestSupport, while keys and sorted reduce JSON arrays to comparable strings. Keys here
 * are fixed strings, so each test uses its own k for users and tickets. bpmnXml changes the
 * template only for the otherflow key.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.history.HistoricTaskInstance;
import org.junit.Test;

import com.hq.bpmn.processinstance.RuntimeTestSupport;

/**
 * 一步到底、历史与路径、流程变量与业务表字段
 */
public class RunPathVariableTest extends RuntimeTestSupport {

    private static final String PI = "/hqbpmn/processinstance/";

    /**
     * Creates starter, u1 and u3 as plain users and u2 as a member of k_dept.
     */
    private void users(String k) {
        user(k + "_starter");
        user(k + "_u1");
        user(k + "_u2", k + "_dept");
        user(k + "_u3");
    }

    /**
     * Keeps array order. net.sf.json getString throws when an entry lacks the key, so every entry
     * must carry it.
     */
    private List<String> keys(JSONArray list, String key) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            values.add(list.getJSONObject(i).getString(key));
        }
        return values;
    }

    /** 同一毫秒开始的任务先后不定，比较排序后的节点 */
    private String sorted(JSONArray list) {
        return sorted(list, "taskKey");
    }

    private String sorted(JSONArray list, String key) {
        List<String> values = keys(list, key);
        // Sorting makes the comparison independent of the order in which nodes were started.
        Collections.sort(values);
        return values.toString();
    }

    /** 没有实例时按启动选项发起，沿默认连线办完全部任务（发起人任务只有一条出线，部署时以它为默认连线） */
    @Test
    public void oneStepCompleteStartsAndRunsToTheEnd() throws Exception {
        String k = "onestep";
        users(k);
        String t = deploy("onestep.bpmn20.xml", k);

        // With no instance for the ticket, the call starts one and completes every task along
        // default flows. The first result entry is the node it ended on.
        JSONObject r = pr(PI + "oneStepCompleteBpmnProcess", "userId", k + "_starter", "bpmnType", t, "ticketId", k);
        assertTrue(r.toString(), r.getBoolean("success"));
        JSONObject last = r.getJSONArray("result").getJSONObject(0);
        assertEquals("endevent1", last.getString("taskKey"));
        assertEquals("办结", last.getString("taskName"));

        assertEquals(0, engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(k).count());
        // A TreeMap orders entries by task key, so toString is stable. A repeated key would keep
        // only its last assignee.
        Map<String, String> assignees = new TreeMap<String, String>();
        for (HistoricTaskInstance done : engine.getHistoryService().createHistoricTaskInstanceQuery()
                .processInstanceBusinessKey(k).finished().list()) {
            assignees.put(done.getTaskDefinitionKey(), done.getAssignee());
        }
        // usertask2 went to u2, the k_dept member, so group candidates are resolved to a user
        // during the one-step run.
        assertEquals("{startevent_userTask=" + k + "_starter, usertask1=" + k + "_u1, usertask2=" + k + "_u2}",
                assignees.toString());
    }

    /** otherflow 的 onestep 流程里科长审批另有一条直接办结的连线 */
    @Override
    protected String bpmnXml(String file, String k) {
        String xml = super.bpmnXml(file, k);
        // For otherflow only, flow9 is inserted just before flow3, giving usertask1 a direct line
        // to endevent1. The replace depends on the exact text <sequenceFlow id="flow3".
        return "otherflow".equals(k) ? xml.replace("<sequenceFlow id=\"flow3\"",
                "<sequenceFlow id=\"flow9\" name=\"直接办结\" sourceRef=\"usertask1\" targetRef=\"endevent1\"/><sequenceFlow id=\"flow3\"") : xml;
    }

    /** 一步到底只沿默认连线走，同一定义的其它工单仍有两条连线可选 */
    @Test
    public void oneStepCompleteLeavesTheOtherFlowsOfTheDefinition() throws Exception {
        String k = "otherflow";
        users(k);
        String t = deploy("onestep.bpmn20.xml", k);
        // Ticket k+"b" is started normally and left at usertask1, so its options can be checked
        // after k+"a" runs to the end.
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k + "b", "bpmnType", t).getBoolean("success"));

        JSONObject r = pr(PI + "oneStepCompleteBpmnProcess", "userId", k + "_starter", "bpmnType", t, "ticketId", k + "a");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals("endevent1", r.getJSONArray("result").getJSONObject(0).getString("taskKey"));
        JSONArray options = pr("/getProcess", "userId", k + "_u1", "bpmnType", t, "ticketId", k + "b").getJSONArray("result");
        // Both lines out of usertask1 are still offered for the other ticket.
        assertEquals("[flow2, flow9]", sorted(options, "id"));
    }

    /** 候选组不在身份表里时，路径照常给出该组的待办任务 */
    @Test
    public void pathShowsATaskWhoseCandidateGroupIsUnknown() throws Exception {
        // Only starter and u1 are created, so the candidate group of usertask2 has no identity
        // row.
        String k = "nogroup";
        user(k + "_starter");
        user(k + "_u1");
        String t = deploy("chain.bpmn20.xml", k);
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k, "bpmnType", t).getBoolean("success"));
        JSONObject option = pr("/getProcess", "userId", k + "_u1", "bpmnType", t, "ticketId", k).getJSONArray("result").getJSONObject(0);
        // The first option from getProcess is passed back whole as the bpmnProcess JSON.
        assertTrue(pr(PI + "setProcess", "userId", k + "_u1", "bpmnType", t, "ticketId", k, "bpmnProcess", option.toString())
                .getBoolean("success"));

        JSONObject r = pr("/getPath", "bpmnType", t, "ticketId", k);
        assertTrue(r.toString(), r.getBoolean("success"));
        JSONArray path = r.getJSONArray("result");
        assertEquals("[startevent_userTask, usertask1, usertask2]", sorted(path));
        // The open usertask2 entry has an empty endTime.
        assertEquals("usertask2", path.getJSONObject(2).getString("taskKey"));
        assertEquals("", path.getJSONObject(2).getString("endTime"));
    }

    /** 两步之后的路径、历史节点和定义的节点；流程变量、参数池、表单和业务表字段 */
    @Test
    public void pathHistoryAndVariablesAfterTwoSteps() throws Exception {
        String k = "path";
        users(k);
        String t = deploy("chain.bpmn20.xml", k);
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k, "bpmnType", t).getBoolean("success"));
        // u1 and then u2 each take the first option and set days to the step number, so days ends
        // at 2.
        for (int step = 1; step <= 2; step++) {
            String u = k + "_u" + step;
            JSONObject option = pr("/getProcess", "userId", u, "bpmnType", t, "ticketId", k).getJSONArray("result").getJSONObject(0);
            JSONObject done = pr(PI + "setProcess", "userId", u, "bpmnType", t, "ticketId", k, "bpmnProcess", option.toString(),
                    "variable", "[{\"name\":\"days\",\"value\":" + step + "}]");
            assertTrue(done.toString(), done.getBoolean("success"));
        }

        // 路径、历史节点和定义的节点
        JSONArray path = pr("/getPath", "bpmnType", t, "ticketId", k).getJSONArray("result");
        assertEquals("[startevent_userTask, usertask1, usertask2, usertask3]", sorted(path));
        // Unlike the node list, this list is compared unsorted. The last entry, the open
        // usertask3, has an empty actionType.
        assertEquals("[completed, completed, completed, ]", keys(path, "actionType").toString());
        assertEquals(k + "_u2", path.getJSONObject(2).getString("assignee"));
        // The usertask2 entry carries its assignee and the name of the line taken into it.
        assertEquals("提交局长", path.getJSONObject(2).getString("sequenceName"));
        // getHisNode lists the three handled nodes but not the open usertask3. getNodes lists all
        // four nodes of the definition.
        JSONArray his = pr(PI + "getHisNode", "bpmnType", t, "ticketId", k).getJSONArray("result");
        assertEquals("[startevent_userTask, usertask1, usertask2]", sorted(his));
        JSONArray nodes = pr(PI + "getNodes", "bpmnType", t, "ticketId", k).getJSONArray("result");
        assertEquals("[startevent_userTask, usertask1, usertask2, usertask3]", sorted(nodes));

        // 跳转之后：自由流转的标识变量以键为名、流转后清除；离开的节点在路径中已结束，目标节点未结束
        assertTrue(pr(PI + "retractBpmn", "bpmnType", t, "ticketId", k, "retractDestinationKey", "usertask1").getBoolean("success"));
        String pi = engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(k).singleResult().getId();
        // days still holds the second step's value, 2.
        assertEquals("{days=2}", engine.getRuntimeService().getVariables(pi).toString());
        // singleResult throws if the instance has more than one open task; after the retract there
        // is only the one at usertask1. The transfer moves it to usertask2 for u2.
        assertTrue(pr(PI + "tranformDealAction", "bpmnType", t, "ticketId", k, "userId", k + "_u1", "taskKey", "usertask2",
                "destUserId", k + "_u2", "taskId", engine.getTaskService().createTaskQuery().processInstanceId(pi).singleResult().getId()).getBoolean("success"));
        path = pr(PI + "getPath", "bpmnType", t, "ticketId", k).getJSONArray("result");
        // Entries 3 and 4 are appended after the three completed ones: the usertask1 left by the
        // jump and the new open usertask2. subList(3, 5) needs at least five entries.
        assertEquals("[usertask1, usertask2]", keys(path, "taskKey").subList(3, 5).toString());
        assertEquals("[jump, ]", keys(path, "actionType").subList(3, 5).toString());
        assertFalse(path.getJSONObject(3).getString("endTime").isEmpty());
        assertEquals("", path.getJSONObject(4).getString("endTime"));

        // 运行时变量
        JSONObject vars = pr(PI + "getProcessVariables", "bpmnType", t, "ticketId", k).getJSONObject("result");
        assertEquals(2, vars.getInt("days"));
        // 参数池、表单：流程类型的业务表与字段
        String pd = engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(k).singleResult()
                .getProcessDefinitionId();
        // Seeds a pool variable for the instance's definition, plus a business table for bpmnType
        // t with one field.
        jdbc.update("insert into ACT_HQ_VARIABLE (ID, PRO_DEF_ID, NAME, DESCRIPTION) values (?, ?, 'days', '天数')", k + "v", pd);
        jdbc.update("insert into ACT_HQ_TABLE (ID, NAME, DB_NAME, BPMN_TYPE) values (?, '请假单', 'T_LEAVE', ?)", k + "t", t);
        jdbc.update("insert into ACT_HQ_FIELD (ID, TABLE_ID, NAME, DB_NAME) values (?, ?, '金额', 'AMOUNT')", k + "f", k + "t");
        JSONArray pool = pr(PI + "getVariable", "bpmnType", t, "ticketId", k).getJSONArray("result");
        assertEquals(1, pool.size());
        assertEquals("天数", pool.getJSONObject(0).getString("description"));
        JSONObject form = pr("findBpmnFormInfo", "pdId", pd);
        assertTrue(form.getBoolean("success"));
        // The exact JSON string is compared, so key order inside each object and entry order
        // matter. The variable entry comes first, then the field entry with its table.
        assertEquals("[{\"TYPE\":\"variable\",\"ID\":\"" + k + "v\",\"NAME\":\"days\",\"DESCRIPTION\":\"天数\"},"
                + "{\"TYPE\":\"form\",\"ID\":\"" + k + "f\",\"NAME\":\"AMOUNT\",\"DESCRIPTION\":\"金额\",\"TABLEID\":\"" + k
                + "t\",\"TABLENAME\":\"请假单\",\"TABLEDBNAME\":\"T_LEAVE\"}]", form.getJSONArray("result").toString());
        // processIdStr is comma-separated. "none" adds nothing, so the result equals the form info
        // of pd alone.
        JSONObject both = pr("findBpmnVariableAndFormInfo", "processIdStr", pd + ",none");
        assertTrue(both.getBoolean("success"));
        assertEquals(form.getJSONArray("result"), both.getJSONArray("result"));
        // An unknown definition id makes findBpmnFormInfo report failure.
        assertFalse(pr("findBpmnFormInfo", "pdId", "none").getBoolean("success"));

        // 表id、字段id取名称；业务表字段的基础要素表及其字段
        JSONArray names = pr(PI + "selectFieldNameByTableIdAndFieldId", "arr",
                "[{\"tableId\":\"" + k + "t\",\"fieldId\":\"" + k + "f\"}]").getJSONArray("result");
        assertEquals("请假单", names.getJSONObject(0).getString("TABLENAME"));
        assertEquals("AMOUNT", names.getJSONObject(0).getString("FIELDDBNAME"));
        // Column k+"DEPT" of T_LEAVE is linked to element table k+"_DEPT" through the CSID k+"cs".
        // The underscore separates the table code from the column code.
        jdbc.update("insert into ACT_HQ_BUSI_COLUMN (ID, TABLE_CODE, COLUMN_CODE, NAME, CSID) values (?, 'T_LEAVE', ?, '部门', ?)",
                k + "c1", k + "DEPT", k + "cs");
        jdbc.update("insert into ACT_HQ_BUSI_TABLE (ID, TABLE_CODE, NAME, CSID) values (?, ?, '部门表', ?)", k + "b", k + "_DEPT", k + "cs");
        jdbc.update("insert into ACT_HQ_BUSI_COLUMN (ID, TABLE_CODE, COLUMN_CODE, NAME, ORDER_ID) values (?, ?, 'NAME', '名称', 1)",
                k + "c2", k + "_DEPT");
        // Returns the element table first, then its single column NAME, in the same field layout
        // as UnifyService's result.
        JSONArray fields = pr(PI + "selectBusinessFieldsByTableIdAndField", "tableName", "T_LEAVE", "fieldName", k + "DEPT")
                .getJSONArray("result");
        assertEquals("[" + k + "_DEPT, NAME]", keys(fields, "tableDBName").toString());
        assertEquals("[部门表, 名称]", keys(fields, "taskDefKey").toString());
    }
}
