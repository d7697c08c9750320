/*
 * Covers starting an instance, the options offered before completing a task, completion along
 * those options, and the listeners configured in imported templates, checking the engine and the
 * ACT_ tables directly. start works on chain.bpmn20.xml. optionsCompleteAndHooks works on
 * options.bpmn20.xml; it creates its custom buttons before the deploy and attaches a log4j
 * appender to UnifyServiceImpl's logger only while the instance starts. Both tests use fixed keys,
 * and pd and pi read ids with queryForObject, which needs exactly one matching row.
 */
package com.hq.bpmn.processinstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.task.Task;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.hq.bpmn.unify.service.impl.UnifyServiceImpl;

/**
 * 发起、办理前的选项、办理，以及导入模板里的执行监听器（SetVariablesExecutionListener、${testServiceImpl}）
 */
public class StartOptionsCompleteTest extends RuntimeTestSupport {

    private String pd(String k) {
        // The key is "P"+k, the renamed tKey of the file.
        return jdbc.queryForObject("select ID_ from ACT_RE_PROCDEF where KEY_ = ?", String.class, "P" + k);
    }

    private String pi(String pd, String ticketId) {
        // History holds an instance from its start onward, so the id is found for running and
        // ended instances alike.
        return jdbc.queryForObject("select ID_ from ACT_HI_PROCINST where PROC_DEF_ID_ = ? and BUSINESS_KEY_ = ?",
                String.class, pd, ticketId);
    }

    private Task task(String pi) {
        return engine.getTaskService().createTaskQuery().processInstanceId(pi).singleResult();
    }

    private List<String> candidates(String taskId) {
        // Ordering by USER_ID_ lets callers compare the result against an ordered list.
        return jdbc.queryForList("select USER_ID_ from ACT_RU_IDENTITYLINK where TASK_ID_ = ? and TYPE_ = 'candidate'"
                + " order by USER_ID_", String.class, taskId);
    }

    @Test
    public void start() throws Exception {
        String k = "launch";
        user(k + "_starter");
        user(k + "_other");
        String type = deploy("chain.bpmn20.xml", k);
        String pd = pd(k);

        // Before any instance exists for T1, getProcess lists the start option: one entry of type
        // 1 carrying the definition id, while a user outside the starters gets none.
        JSONArray options = pr("/getProcess", "userId", k + "_starter", "bpmnType", type, "ticketId", "T1").getJSONArray("result");
        assertEquals(1, options.size());
        assertEquals(1, options.getJSONObject(0).getInt("type"));
        assertEquals(pd, options.getJSONObject(0).getString("processDefinitionId"));
        assertEquals(0, pr("/getProcess", "userId", k + "_other", "bpmnType", type, "ticketId", "T1").getJSONArray("result").size());

        // newProcess records the caller as the start user and leaves usertask1 with two candidate
        // rows.
        JSONObject started = pr("/newProcess", "userId", k + "_starter", "bpmnType", type, "ticketId", "T1");
        assertTrue(started.toString(), started.getBoolean("success"));
        String pi = pi(pd, "T1");
        assertEquals(k + "_starter", jdbc.queryForObject("select START_USER_ID_ from ACT_HI_PROCINST where ID_ = ?", String.class, pi));
        assertEquals("usertask1", task(pi).getTaskDefinitionKey());
        assertEquals(2, candidates(task(pi).getId()).size());

        // Sending the start option from getProcess back to setProcess is a second way to start,
        // and it creates the instance for T2.
        JSONObject second = pr("/setProcess", "userId", k + "_starter", "bpmnType", type, "ticketId", "T2",
                "bpmnProcess", options.getJSONObject(0).toString());
        assertTrue(second.toString(), second.getBoolean("success"));
        assertEquals("usertask1", task(pi(pd, "T2")).getTaskDefinitionKey());

        // 不在 candidateStarterUsers 里的用户：createBpmnProcess 改以 hqWorkFlowAdmin01 发起（原样如此）
        assertTrue(pr("/newProcess", "userId", k + "_other", "bpmnType", type, "ticketId", "T3").getBoolean("success"));
        assertEquals("hqWorkFlowAdmin01", jdbc.queryForObject("select START_USER_ID_ from ACT_HI_PROCINST where ID_ = ?",
                String.class, pi(pd, "T3")));
        // 分类下没有流程定义时拒绝
        JSONObject refused = pr("/newProcess", "userId", k + "_starter", "bpmnType", "C" + k + "_none", "ticketId", "T4");
        assertFalse(refused.getBoolean("success"));
        assertEquals("BPM_0001", refused.getString("code"));
    }

    @Test
    public void optionsCompleteAndHooks() throws Exception {
        final List<String> logged = new ArrayList<String>();
        // The appender keeps only each event's message text; close and requiresLayout are required
        // by AppenderSkeleton.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(String.valueOf(event.getMessage()));
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        String k = "opt";
        for (String u : new String[] { "starter", "u1", "u2", "u2b", "u4" }) {
            user(k + "_" + u);
        }
        // 环节按钮的名称和顺序取自定义按钮，部署前建好
        String[][] buttons = { { "_back", "退回" }, { "_sign", "加签" } };
        // buttonOrder is i+1, so the back button gets 1 and the sign button gets 2, the order the
        // action list shows later.
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(pr("/hqbpmn/templateCustomButton/addBpmnTempCustomButton", "buttonKey", k + buttons[i][0], "buttonName",
                    buttons[i][1], "buttonOrder", String.valueOf(i + 1), "deptId", k).getBoolean("success"));
        }
        String type = deploy("options.bpmn20.xml", k);
        String pd = pd(k);
        Logger.getLogger(UnifyServiceImpl.class).addAppender(appender);
        try {
            assertTrue(pr("/newProcess", "userId", k + "_starter", "bpmnType", type, "ticketId", "T1").getBoolean("success"));
        } finally {
            // Removing the appender in finally keeps it off the shared logger even when the start
            // fails.
            Logger.getLogger(UnifyServiceImpl.class).removeAppender(appender);
        }
        String pi = pi(pd, "T1");
        // 流程的执行监听器：按类的 SetVariablesExecutionListener 设变量，${testServiceImpl} 得到注入的字段并运行
        assertEquals("form1", engine.getRuntimeService().getVariable(pi, "formKey"));
        assertEquals("2", engine.getRuntimeService().getVariable(pi, "level"));
        // logged holds the messages captured during the start, and the listener's message must be
        // among them.
        assertTrue(logged.toString(), logged.contains("hooked:2"));

        JSONArray state = pr("/getBpmnState", "bpmnType", type, "ticketId", "T1").getJSONArray("result");
        assertEquals("usertask1", state.getJSONObject(0).getString("taskKey"));
        // For u1, the first option is the transition flow2 with type 2, unlike the start option's
        // type 1.
        JSONObject flow2 = pr("/getProcess", "userId", k + "_u1", "bpmnType", type, "ticketId", "T1").getJSONArray("result").getJSONObject(0);
        assertEquals("flow2", flow2.getString("id"));
        assertEquals(2, flow2.getInt("type"));
        JSONObject pre = pr("/getPreAction", "userId", k + "_u1", "bpmnType", type, "ticketId", "T1",
                "bpmnProcess", flow2.toString()).getJSONArray("result").getJSONObject(0);
        // candidateUser is one comma-joined string: the model's u2 first, then u2b.
        assertEquals(k + "_u2," + k + "_u2b", pre.getString("candidateUser"));

        // 沿连线办理：下一任务的候选人为模型里的 u2 与节点处理人配置的 u2b
        assertTrue(pr("/setProcess", "userId", k + "_u1", "bpmnType", type, "ticketId", "T1", "bpmnProcess", flow2.toString()).getBoolean("success"));
        Task t2 = task(pi);
        assertEquals("usertask2", t2.getTaskDefinitionKey());
        // The second task has exactly u2 and u2b as candidates, in USER_ID_ order.
        assertEquals(Arrays.asList(k + "_u2", k + "_u2b"), candidates(t2.getId()));

        // 按钮、表和字段权限、参数池都由部署写入
        JSONArray actions = pr("/hqbpmn/processinstance/getProcess", "userId", k + "_u2", "bpmnType", type, "ticketId", "T1").getJSONArray("result");
        // ids keeps the listed order, so the assertion below checks order as well as membership.
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < actions.size(); i++) {
            ids.add(actions.getJSONObject(i).getString("id"));
        }
        // The fixed entries bpmnToBeReturned and flow3 come first, then the custom buttons in
        // buttonOrder.
        assertEquals(Arrays.asList("bpmnToBeReturned", "flow3", k + "_back", k + "_sign"), ids);
        assertEquals("退回", actions.getJSONObject(2).getString("name"));
        // getButtonUsers returns the users as JSON array text, compared as a string; the button is
        // picked by its id inside bpmnProcess.
        assertEquals("[\"" + k + "_u4\"]", pr("/getButtonUsers", "userId", k + "_u2", "bpmnType", type, "ticketId", "T1",
                "taskId", t2.getId(), "bpmnProcess", "{id:'" + k + "_sign'}").getString("result"));
        // The back button of usertask2 offers only usertask1.
        JSONArray back = pr("/getBackNodes", "taskId", t2.getId(), "bpmnProcess", "{id:'" + k + "_back'}").getJSONArray("result");
        assertEquals(1, back.size());
        assertEquals("usertask1", back.getJSONObject(0).getString("key"));

        JSONObject privilege = pr("/hqbpmn/processinstance/getPrivilege", "userId", k + "_u2", "bpmnType", type, "ticketId", "T1").getJSONObject("result");
        // u2 is a candidate of the current task, so candidater is true, and the first table and
        // field privileges are T_ORDER and AMOUNT.
        assertTrue(privilege.toString(), privilege.getBoolean("candidater"));
        JSONObject table = privilege.getJSONArray("candidaterList").getJSONObject(0);
        assertEquals("T_ORDER", table.getString("tableDBName"));
        assertEquals("AMOUNT", table.getJSONArray("bpmnFieldPrivilegeList").getJSONObject(0).getString("fieldDBName"));
        // The first pooled parameter is described as 金额.
        assertEquals("金额", pr("/hqbpmn/processinstance/getVariable", "bpmnType", type, "ticketId", "T1").getJSONArray("result")
                .getJSONObject(0).getString("description"));
        // u1 holds no task in this instance any more, so candidater is false for u1.
        assertFalse(pr("/hqbpmn/processinstance/getPrivilege", "userId", k + "_u1", "bpmnType", type, "ticketId", "T1")
                .getJSONObject("result").getBoolean("candidater"));

        // /processinstance/setProcess 带变量：网关按 amount 走大额分支
        JSONObject flow3 = actions.getJSONObject(1);
        // flow3 is the second action listed above; amount is sent as an Integer of 5000, which
        // leads the gateway to usertask4.
        assertTrue(pr("/hqbpmn/processinstance/setProcess", "userId", k + "_u2", "bpmnType", type, "ticketId", "T1",
                "bpmnProcess", flow3.toString(), "variable", "[{name:'amount',type:'Integer',value:'5000'}]").getBoolean("success"));
        Task t4 = task(pi);
        assertEquals("usertask4", t4.getTaskDefinitionKey());

        // 补件：退回 usertask1，交给其上次的办理人
        JSONObject supplement = pr("/setToBeSupplement", "userId", k + "_u4", "bpmnType", type, "ticketId", "T1",
                "taskKey", "usertask1", "taskId", t4.getId());
        assertTrue(supplement.toString(), supplement.getBoolean("success"));
        Task t1 = task(pi);
        assertEquals("usertask1", t1.getTaskDefinitionKey());
        // Exactly one candidate remains: u1, who last completed usertask1.
        assertEquals(Arrays.asList(k + "_u1"), candidates(t1.getId()));
        // The ended usertask4 task keeps a history row with delete reason ru_supplement.
        assertEquals("ru_supplement", jdbc.queryForObject("select DELETE_REASON_ from ACT_HI_TASKINST where ID_ = ?", String.class, t4.getId()));
    }
}
