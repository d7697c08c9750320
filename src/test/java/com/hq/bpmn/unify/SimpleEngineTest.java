/*
 * Checks the simple engine, which keeps instances in ACT_HQ_PROCINST and tasks in ACT_HQ_TASKINST
 * instead of the Activiti runtime. Each test imports and deploys a template through deploy and
 * switches the category with changeVersionMode. It then drives tickets through the simpleTest
 * endpoint, BpmnService or the shared endpoints, and reads state back with waiting and status.
 * registerCondition runs before every test and puts the amountCond bean into the Spring context
 * for condition-batch.bpmn20.xml. bpmnServiceRoutesByBatchType runs the same calls against a
 * full-version and a simple-version category.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.util.NestedServletException;

import com.hq.bpmn.common.util.WfBeanFactory;
import com.hq.bpmn.extras.service.BusinessCustomConditionService;
import com.hq.bpmn.processinstance.RuntimeTestSupport;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.unify.service.BpmnService;

/**
 * 简版引擎（ACT_HQ_TASKINST / ACT_HQ_PROCINST）：模板经模板服务导入、部署，再以 changeVersionMode 切到简版；
 * condition-batch.bpmn20.xml 的 usertask1 按业务条件 bean amountCond 分到 usertask2（工单号不以 3 结尾）或 usertask3
 */
public class SimpleEngineTest extends RuntimeTestSupport {

    /**
     * The action parameter selects the operation; this class uses create, complete, revoke and
     * return.
     */
    private static final String SIMPLE_TEST = "/hqbpmn/processinstance/simpleTest";

    @Autowired
    @Qualifier("bpmnService")
    protected BpmnService bpmnService;

    @Before
    public void registerCondition() {
        ConfigurableListableBeanFactory factory =
                ((ConfigurableApplicationContext) WfBeanFactory.getContext()).getBeanFactory();
        // registerSingleton throws when the name is already registered. The check lets later test
        // methods run in the same context.
        if (!factory.containsBean("amountCond")) {
            factory.registerSingleton("amountCond", new BusinessCustomConditionService() {
                public Map<String, Boolean> conditionMethod(List<String> ticketIds) {
                    Map<String, Boolean> answer = new HashMap<String, Boolean>();
                    for (String ticketId : ticketIds) {
                        // Answers every ticket id at once: simtest1 maps to true and goes to
                        // usertask2, while simtest3 maps to false and goes to usertask3.
                        answer.put(ticketId, !ticketId.endsWith("3"));
                    }
                    return answer;
                }
            });
        }
    }

    /** 用户 k_u1（填报）、k_u2（k_dept 成员）；部署 condition-batch 并切到简版，返回分类 */
    protected String simple(String k) throws Exception {
        // Passing "0" switches the category to the simple engine.
        return deploy(k, bpmnXml("condition-batch.bpmn20.xml", k), "0");
    }

    /** 导入、部署流程，再以 changeVersionMode 从 currentMode 切换（"0" 切到简版，"1" 切到全版），返回分类 */
    protected String deploy(String k, String xml, String currentMode) throws Exception {
        // u2's membership in k_dept is what lets u2 handle usertask2, whose candidate group is
        // k_dept.
        user(k + "_u1", k + "_g1");
        user(k + "_u2", k + "_dept");
        JSONObject imported = upload("importTemplateXml", xml, "appId", "tApp");
        assertTrue(pr("deployBpmnTempDefById", "id", imported.getString("result")).getBoolean("success"));
        JSONObject mode = pr("changeVersionMode", "category", "C" + k, "batchType", currentMode);
        assertTrue(mode.toString(), mode.getBoolean("success"));
        // Callers pass the returned category as bpmnType and match it against PROC_DEF_CATEGORY_.
        return "C" + k;
    }

    /** 工单在简版中的待办节点 */
    protected String waiting(String cat, String ticketId) {
        List<String> keys = jdbc.queryForList("select TASK_DEF_KEY_ from ACT_HQ_TASKINST where BUSINESS_KEY_ = ?"
                + " and PROC_DEF_CATEGORY_ = ? and END_TIME_ is null", String.class, ticketId, cat);
        // Returns null when the ticket has no open task, such as after an end or a pretend finish.
        // Several open tasks are joined with commas.
        return keys.isEmpty() ? null : String.join(",", keys);
    }

    /**
     * Asserts the whole call succeeded, then maps each ticket to its new task key. A ticket that
     * failed maps to its error code instead, so one map shows both outcomes.
     */
    private Map<String, String> keysByTicket(JSONObject pr) {
        assertTrue(pr.toString(), pr.getBoolean("success"));
        Map<String, String> keys = new HashMap<String, String>();
        JSONArray results = pr.getJSONArray("result");
        for (int i = 0; i < results.size(); i++) {
            JSONObject r = results.getJSONObject(i);
            keys.put(r.getString("ticketId"), r.getBoolean("success") ? r.getString("taskKey") : r.getString("code"));
        }
        return keys;
    }

    @Test
    public void simpleTestCreatesCompletesRevokesAndReturns() throws Exception {
        String cat = simple("simtest");
        JSONObject created = pr(SIMPLE_TEST, "action", "create", "userId", "simtest_u1", "bpmnType", cat,
                "ticketIds", "simtest1,simtest2,simtest3");
        assertTrue(created.toString(), created.getBoolean("success"));
        assertEquals("usertask1", created.getJSONArray("result").getJSONObject(0).getString("stateKey"));
        // A batch create returns one entry whose ticketId holds all three ids joined with ", ".
        assertEquals("simtest1, simtest2, simtest3", created.getJSONArray("result").getJSONObject(0).getString("ticketId"));
        // PROC_STATUS_ 0 marks a running instance; the tests later see 1 after a one-step end and
        // 2 after a pretend finish.
        assertEquals(Integer.valueOf(3), jdbc.queryForObject("select count(*) from ACT_HQ_PROCINST"
                + " where PROC_DEF_CATEGORY_ = ? and PROC_STATUS_ = 0 and START_USER_ID_ = 'simtest_u1'", Integer.class, cat));
        assertEquals("usertask1", waiting(cat, "simtest2"));

        // 简版的日志增量：3 个实例、3 个虚拟开始任务、3 个 usertask1 待办
        assertEquals(Integer.valueOf(9), jdbc.queryForObject("select count(*) from ACT_HQ_LOGINCRANALY where DATA_ID_ in"
                + " (select ID_ from ACT_HQ_PROCINST where PROC_DEF_CATEGORY_ = ?) or DATA_ID_ in (select ID_ from"
                + " ACT_HQ_TASKINST where PROC_DEF_CATEGORY_ = ?)", Integer.class, cat, cat));

        // 批量流转：amountCond 把 simtest3 分到 usertask3，其余到 usertask2
        Map<String, String> completed = keysByTicket(pr(SIMPLE_TEST, "action", "complete", "userId", "simtest_u1",
                "bpmnType", cat, "ticketIds", "simtest1,simtest2,simtest3", "bpmnBatchTransition", "pass"));
        // The TreeMap sorts by ticket id, so the string comparison is stable.
        assertEquals("{simtest1=usertask2, simtest2=usertask2, simtest3=usertask3}", new TreeMap<String, String>(completed).toString());
        assertEquals("usertask2", waiting(cat, "simtest1"));
        assertEquals("usertask3", waiting(cat, "simtest3"));

        // 撤销：上一任务的办理人撤回到 usertask1（其扩展允许撤销）
        Map<String, String> revoked = keysByTicket(pr(SIMPLE_TEST, "action", "revoke", "userId", "simtest_u1",
                "bpmnType", cat, "ticketIds", "simtest1"));
        assertEquals("usertask1", revoked.get("simtest1"));
        assertEquals("usertask1", waiting(cat, "simtest1"));
        // The revoked usertask2 row stays, ended with DELETE_REASON_ 'revoked', and its ASSIGNEE_
        // is the revoking user.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from ACT_HQ_TASKINST where BUSINESS_KEY_ = 'simtest1'"
                + " and TASK_DEF_KEY_ = 'usertask2' and DELETE_REASON_ = 'revoked' and ASSIGNEE_ = 'simtest_u1'", Integer.class));

        // 退回：usertask2 的候选人退回到 usertask1；usertask3 不允许退回
        Map<String, String> returned = keysByTicket(pr(SIMPLE_TEST, "action", "return", "userId", "simtest_u2",
                "bpmnType", cat, "ticketIds", "simtest2,simtest3"));
        assertEquals("usertask1", returned.get("simtest2"));
        // simtest3's failure yields code BPM_00016 and leaves that ticket at usertask3, while
        // simtest2 in the same batch still succeeds.
        assertEquals("BPM_00016", returned.get("simtest3"));
        assertEquals("usertask1", waiting(cat, "simtest2"));
        assertEquals("usertask3", waiting(cat, "simtest3"));
        // queryForObject needs exactly one open task. The reopened usertask1 is marked with
        // CREATE_REASON_ 'returned'.
        assertEquals("returned", jdbc.queryForObject("select CREATE_REASON_ from ACT_HQ_TASKINST where BUSINESS_KEY_ = 'simtest2'"
                + " and END_TIME_ is null", String.class));
    }

    @Test
    public void missingConditionBeanIsLoggedAndNoFlowPasses() throws Exception {
        // Renaming the bean reference to noSuchCond leaves the condition unresolvable.
        String cat = deploy("nocond", bpmnXml("condition-batch.bpmn20.xml", "nocond").replace("amountCond", "noSuchCond"), "0");
        assertTrue(bpmnService.batchCreateBpmnProcessWithNextTask("nocond_u1", cat, "nocond1", "").isSuccess());
        Map<String, String> completed = keysByTicket(pr(SIMPLE_TEST, "action", "complete", "userId", "nocond_u1",
                "bpmnType", cat, "ticketIds", "nocond1", "bpmnBatchTransition", "pass"));
        // The unresolved condition gives code BPM_00014 and the ticket stays at usertask1.
        assertEquals("BPM_00014", completed.get("nocond1"));
        assertEquals("usertask1", waiting(cat, "nocond1"));
    }

    @Test
    public void bpmnServiceRoutesByBatchType() throws Exception {
        // "1" switches this category back to the full version, while simple passes "0".
        String full = deploy("full", bpmnXml("condition-batch.bpmn20.xml", "full"), "1");
        String simple = simple("simple");
        // 全版（BATCH_TYPE_ 0）：Activiti 的运行时
        assertTrue(pr("/newProcess", "userId", "full_u1", "ticketId", "full1", "bpmnType", full).getBoolean("success"));
        // In full mode skipToDestinationNode gets a real Activiti task id. In simple mode the test
        // passes "-" and the call still succeeds.
        String taskId = engine.getTaskService().createTaskQuery().processInstanceBusinessKey("full1").singleResult().getId();
        JSONObject skipped = pr("/hqbpmn/procInst/skipToDestinationNode", "bpmnType", full, "ticketId", "full1",
                "destinationKey", "usertask2", "userId", "full_u1", "destinationUserIds", "", "taskId", taskId);
        assertTrue(skipped.toString(), skipped.getBoolean("success"));
        assertEquals("usertask2", engine.getTaskService().createTaskQuery().processInstanceBusinessKey("full1")
                .singleResult().getTaskDefinitionKey());
        JSONObject ended = pr("/handleEnd", "bpmnProcess", "{}", "userId", "full_u2", "ticketId", "full1", "bpmnType", full);
        assertTrue(ended.toString(), ended.getBoolean("success"));
        assertEquals(0, engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey("full1").count());
        // The full version writes nothing to ACT_HQ_TASKINST, so waiting finds no open task.
        assertEquals(null, waiting(full, "full1"));

        // 简版（BATCH_TYPE_ 1）：同样的调用落到 ACT_HQ_TASKINST
        assertTrue(bpmnService.batchCreateBpmnProcessWithNextTask("simple_u1", simple, "simple1", "").isSuccess());
        skipped = pr("/hqbpmn/procInst/skipToDestinationNode", "bpmnType", simple, "ticketId", "simple1",
                "destinationKey", "usertask2", "userId", "simple_u2", "destinationUserIds", "", "taskId", "-");
        assertTrue(skipped.toString(), skipped.getBoolean("success"));
        assertEquals("usertask2", waiting(simple, "simple1"));
        // The simple ticket creates no Activiti instance.
        assertEquals(0, engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey("simple1").count());
        // 简版没有 handleEnd：照写抛出
        try {
            // The servlet layer wraps the controller's exception in NestedServletException, and
            // its cause is checked. fail() is reached only if no exception is thrown.
            call("/handleEnd", "bpmnProcess", "{}", "userId", "simple_u2", "ticketId", "simple1", "bpmnType", simple);
            fail();
        } catch (NestedServletException e) {
            assertTrue(e.getCause() instanceof UnsupportedOperationException);
        }
    }

    @Test
    public void bpmnServiceOnSimpleTemplate() throws Exception {
        String cat = simple("svc");
        assertTrue(bpmnService.batchCreateBpmnProcessWithNextTask("svc_u1", cat, "svc1,svc2,svc3", "").isSuccess());
        // _Pretend 批量流转与普通批量流转相同：svc1 到 usertask2
        assertEquals("usertask2", bpmnService.batchCompleteBpmnTaskWithNextTask_Pretend("svc_u1", cat, "svc1", "pass", "")
                .getResult().get(0).getTaskKey());

        // 待办：用户可办节点的说明；已办：给出的 SQL 查出办过的工单
        assertEquals("[d2, d3]", descriptions(bpmnService.queryNativeWaitingTasksByUserCategory("svc_u2", cat).getResult()));
        assertEquals("[d1]", descriptions(bpmnService.queryNativeWaitingTasksByUserCategory("svc_u1", cat).getResult()));
        // The service returns SQL text, not rows, and the test runs it to count the handled
        // tickets: three for u1, none for u2.
        String doneSql = bpmnService.queryNativehisTasksByUserCategorySql("svc_u1", cat).getResult();
        assertEquals(3, jdbc.queryForList(doneSql).size());
        assertTrue(jdbc.queryForList(bpmnService.queryNativehisTasksByUserCategorySql("svc_u2", cat).getResult()).isEmpty());
        // The overload with a year argument points the SQL at the task table suffixed with that
        // year.
        assertTrue(bpmnService.queryNativehisTasksByUserCategorySql("svc_u1", cat, "2019", false).getResult()
                .contains("act_hq_taskinst_2019"));

        // 历史与路径
        assertEquals("[startevent_userTask, usertask1, usertask2]", keys(bpmnService.queryHistoryPath(cat, "svc1").getResult()));
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("bpmnType", cat);
        entry.put("ticketId", "svc1");
        // The entries are maps holding bpmnType and ticketId. The full path also includes the
        // nodes still ahead, through endevent1.
        assertEquals("[startevent_userTask, usertask1, usertask2, endevent1]",
                keys(bpmnService.queryAllProcessHistoryPath(Collections.singletonList(entry)).getResult()));
        // The current path carries the candidate group of the open node, taken from its
        // definition.
        List<BpmnPath> current = bpmnService.queryBpmnCurrntPath(cat, "svc1").getResult();
        assertEquals("[usertask2]", keys(current));
        assertEquals("[svc_dept]", current.get(0).getCandidateGroup().toString());

        // 节点信息
        assertEquals("[usertask2]", keys(bpmnService.queryNodeInfoByUserId("svc_u2", cat, "svc1").getResult()));
        assertTrue(bpmnService.queryNodeInfoByUserId("svc_u1", cat, "svc1").getResult().isEmpty());
        // The result is not sorted, so the layer-sequence order itself is asserted.
        assertEquals("[startevent_userTask, usertask1, usertask2, usertask3]",
                keys(bpmnService.queryAllNodeInfoByTypeOfLayerSequence(cat).getResult()));

        // 抽取 svc2 到 usertask3，再一步办到底
        assertTrue(bpmnService.extractBpmnProcessToDestinationNode(cat, "svc2", "usertask3", "", "svc_u1", false).isSuccess());
        assertEquals("usertask3", waiting(cat, "svc2"));
        assertEquals("endevent1", bpmnService.oneStepCompleteBpmnProcess("svc_u2", cat, "svc2", "").getResult().get(0).getTaskKey());
        assertEquals(null, waiting(cat, "svc2"));
        // Running to the end sets PROC_STATUS_ to 1.
        assertEquals(Integer.valueOf(1), status(cat, "svc2"));
        // 撤销伪办结：已结束实例回到最后办理的 usertask3
        assertTrue(bpmnService.batchRevokeBpmnTask_Pretend("svc_u2", cat, "svc2", "").getResult().get(0).isSuccess());
        // Revoking the pretend action on the ended instance reopens the last handled node and sets
        // status back to 0.
        assertEquals("usertask3", waiting(cat, "svc2"));
        assertEquals(Integer.valueOf(0), status(cat, "svc2"));

        // 伪办结与取消
        assertTrue(bpmnService.pretendFinishProcess(cat, "svc1", "svc_u2").isSuccess());
        // A pretend finish sets status 2 and closes the open task; cancelling it restores
        // usertask2 with status 0.
        assertEquals(Integer.valueOf(2), status(cat, "svc1"));
        assertEquals(null, waiting(cat, "svc1"));
        assertTrue(bpmnService.cancelPretendFinishProcess(cat, "svc1").isSuccess());
        assertEquals(Integer.valueOf(0), status(cat, "svc1"));
        assertEquals("usertask2", waiting(cat, "svc1"));

        // 删除：单个、批量（没有实例的工单不成功）
        assertTrue(bpmnService.deleteBpmnProcess(cat, "svc2").isSuccess());
        // Results follow the order of the given tickets. svc2 is already deleted, so only its
        // entry fails.
        List<BpmnBatchCompleteResult> deleted = bpmnService.batchDeleteBpmnProcess(cat, "svc1,svc2,svc3").getResult();
        assertEquals("[true, false, true]", "[" + deleted.get(0).isSuccess() + ", " + deleted.get(1).isSuccess() + ", "
                + deleted.get(2).isSuccess() + "]");
        // No task or instance rows remain for the category afterwards.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from ACT_HQ_TASKINST where PROC_DEF_CATEGORY_ = ?",
                Integer.class, cat));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from ACT_HQ_PROCINST where PROC_DEF_CATEGORY_ = ?",
                Integer.class, cat));
    }

    /**
     * queryForObject throws when no row exists, so this is called only while the instance is still
     * present.
     */
    private Integer status(String cat, String ticketId) {
        return jdbc.queryForObject("select PROC_STATUS_ from ACT_HQ_PROCINST where BUSINESS_KEY_ = ? and PROC_DEF_CATEGORY_ = ?",
                Integer.class, ticketId, cat);
    }

    private String descriptions(List<Map<String, Object>> rows) {
        TreeSet<String> set = new TreeSet<String>();
        for (Map<String, Object> row : rows) {
            set.add(String.valueOf(row.get("DESCRIPTION")));
        }
        return set.toString();
    }

    /**
     * BpmnTask items are read through getKey and all others through getTaskKey. An item with
     * neither method makes getMethod throw.
     */
    private String keys(List<?> items) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (Object item : items) {
            keys.add(String.valueOf(item.getClass().getMethod(item instanceof BpmnTask ? "getKey" : "getTaskKey").invoke(item)));
        }
        return keys.toString();
    }
}
