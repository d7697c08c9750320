/*
 * Helpers for the unify tests: create prefixed users, deploy a process and start a ticket, choose
 * one offered action and submit it, and fetch the open task. They rely on RuntimeTestSupport for
 * the engine, deployment and user creation.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.activiti.engine.task.Task;

import com.hq.bpmn.processinstance.RuntimeTestSupport;

/**
 * 经 processinstance/getProcess、setProcess 办理任务的助手
 */
public abstract class UnifyTestSupport extends RuntimeTestSupport {

    /**
     * Prefix for the process-instance endpoints such as getProcess, setProcess and
     * readingDealAction.
     */
    protected static final String PI = "/hqbpmn/processinstance/";

    /** 会签人集合写作 'x_u2,x_u3' 时 t_ 也换掉 */
    @Override
    protected String bpmnXml(String file, String k) {
        // For k "dg1", a quoted "'t_u2" in the XML becomes "'dg1_u2", so countersign users match
        // the created users.
        return super.bpmnXml(file, k).replace("'t_", "'" + k + "_");
    }

    /** 建 k_ 开头的用户，部署流程并由 k_starter 发起工单 k，返回 bpmnType */
    protected String start(String file, String k, String... users) throws Exception {
        // Each name gets the key prefix, so "u1" becomes k + "_u1", the form the tests use.
        for (String u : users) {
            user(k + "_" + u);
        }
        String cat = deploy(file, k);
        // The starter is always k + "_starter", so callers must include "starter" in users.
        assertTrue(pr("/newProcess", "userId", k + "_starter", "ticketId", k, "bpmnType", cat).getBoolean("success"));
        return cat;
    }

    /** 用户取办理选项，按 id 选一个（null 取第一个）提交 */
    protected JSONObject act(String k, String user, String optionId, String... variable) throws Exception {
        JSONObject chosen = null;
        for (Object o : pr(PI + "getProcess", "userId", user, "ticketId", k, "bpmnType", "C" + k).getJSONArray("result")) {
            // Keeps the first option whose id matches, or the first option when optionId is null;
            // if none matches, chosen stays null and chosen.toString() below throws
            // NullPointerException.
            if (chosen == null && (optionId == null || optionId.equals(((JSONObject) o).getString("id")))) {
                chosen = (JSONObject) o;
            }
        }
        // Only the first extra variable is used; any further ones are ignored.
        String[] params = { "userId", user, "ticketId", k, "bpmnType", "C" + k, "bpmnProcess", chosen.toString(),
                "variable", variable.length > 0 ? variable[0] : null };
        // With no variable, copyOf keeps the first 8 entries (userId through bpmnProcess), so no
        // variable pair with a null value is sent.
        return pr(PI + "setProcess", variable.length > 0 ? params : java.util.Arrays.copyOf(params, 8));
    }

    protected Task task(String k) {
        // singleResult returns null when the ticket has no open task and throws when it has more
        // than one.
        return engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k).singleResult();
    }
}
