/*
 * Checks the to-do and done lists that the process controller serves over HTTP, using instances
 * that ProcessFixture starts directly in the engine. The tickets helper posts a user id and a
 * category, fails the test unless the reply reports success, and returns the result array. The
 * first test walks one ticket from a group member's first step to the next candidate's step and
 * then reads both users' lists. The second test saves a delegation over HTTP and checks which user
 * ids it reaches.
 */
package com.hq.bpmn.processinstance.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Collections;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.Task;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.util.HqBpmnSqlUtils;
import com.hq.bpmn.processinstance.ProcessFixture;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;

/**
 * 待办/已办列表（BpmnInfomationDeskServiceDao 运行 HqBpmnSqlUtils 给出的SQL）
 */
public class InformationDeskTasksTest extends WebTestBase {

    @Autowired
    private ProcessEngine engine;

    @Autowired
    private BpmnInfomationDeskServiceDao deskDao;

    private JSONArray tickets(String url, String userId, String bpmnType) throws Exception {
        JSONObject json = JSONObject.fromObject(mvc.perform(post(url).param("userId", userId).param("bpmnType", bpmnType))
                .andReturn().getResponse().getContentAsString());
        // Each call is checked for success here, so an empty array in a caller means no rows
        // rather than a failed request.
        assertTrue(json.getBoolean("success"));
        return json.getJSONArray("result");
    }

    @Test
    public void waitingAndCompletedTasksOfUser() throws Exception {
        String category = ProcessFixture.uid("cat");
        String groupUser = ProcessFixture.uid("u");
        String group = ProcessFixture.uid("g");
        String candidate = ProcessFixture.uid("u");
        String ticket = ProcessFixture.uid("t");
        ProcessFixture.member(engine, groupUser, group);
        // From the assertions that follow: the group gets the first task (usertask1, named 审核),
        // the candidate gets usertask2, and the hqWorkFlowTitle01 variable is returned as the
        // row's title.
        ProcessFixture.start(engine, category, group, candidate, ticket,
                Collections.<String, Object>singletonMap("hqWorkFlowTitle01", "报销单"));

        // 组成员在该类型下的待办
        JSONArray waiting = tickets("/hqbpmn/process/findWaitingTasksByUserAndCategory", groupUser, category);
        assertEquals(1, waiting.size());
        JSONObject t = waiting.getJSONObject(0);
        assertEquals(ticket, t.getString("ticketId"));
        assertEquals("usertask1", t.getString("taskKey"));
        assertEquals("审核", t.getString("taskName"));
        assertEquals(category, t.getString("bpmnType"));
        assertEquals("报销单", t.getString("title"));
        assertNotNull(t.get("createTime"));
        // The candidate is set for the second step only, so the unfiltered list is still empty
        // while usertask1 is open.
        assertEquals(0, tickets("/hqbpmn/process/findWaitingTasksByUser", candidate, null).size());

        TaskService taskService = engine.getTaskService();
        Task task = taskService.createTaskQuery().processInstanceBusinessKey(ticket).singleResult();
        // Claiming first makes groupUser the assignee, which is how the completed list at the end
        // finds this task under groupUser.
        taskService.claim(task.getId(), groupUser);
        taskService.complete(task.getId());

        // 下一步的候选人看到待办，办过的人看到已办
        waiting = tickets("/hqbpmn/process/findWaitingTasksByUser", candidate, null);
        assertEquals(1, waiting.size());
        assertEquals(ticket, waiting.getJSONObject(0).getString("ticketId"));
        assertEquals("usertask2", waiting.getJSONObject(0).getString("taskKey"));
        JSONArray done = tickets("/hqbpmn/process/completedTask", groupUser, category);
        assertEquals(1, done.size());
        assertEquals(ticket, done.getJSONObject(0).getString("ticketId"));
        // The done row carries the id of the usertask1 task that groupUser completed, not the id
        // of the task that follows it.
        assertEquals(task.getId(), done.getJSONObject(0).getString("taskId"));
        assertNotNull(done.getJSONObject(0).get("completeTime"));

        // SQL文本的方法交回 HqBpmnSqlUtils 的SQL
        assertEquals(HqBpmnSqlUtils.selectWaitingTasksByUserSql(candidate), deskDao.selectWaitingTasksByUserSql(candidate));
    }

    @Test
    public void delegationReachesTheWholeRecipientIdOnly() throws Exception {
        String category = ProcessFixture.uid("cat");
        String candidate = ProcessFixture.uid("u");
        String other = ProcessFixture.uid("u");
        String ticket = ProcessFixture.uid("t");
        ProcessFixture.start(engine, category, ProcessFixture.uid("g"), candidate, ticket, Collections.<String, Object>emptyMap());
        TaskService taskService = engine.getTaskService();
        // Completing usertask1 without claiming it is enough to move the ticket to the candidate's
        // step.
        taskService.complete(taskService.createTaskQuery().processInstanceBusinessKey(ticket).singleResult().getId());

        // 候选人把该类型的待办委托给 id 以 other 开头的另一人
        assertTrue(pr("/hqbpmn/bpmnDelegate/saveOrUpdateDelegate", "jsonDataStr", "{userId:'" + candidate + "',toUserId:'" + other
                + "x',bpmnType:'" + category + "',startTime:'2000-01-01',endTime:'2099-12-31'}").getBoolean("success"));
        // The recipient id is other plus "x", and that user sees the delegated ticket.
        assertEquals(ticket, tickets("/hqbpmn/process/findWaitingTasksByUser", other + "x", null).getJSONObject(0).getString("ticketId"));
        // other is a prefix of the recipient's id and still sees nothing in either list, so the
        // delegation matches only the whole id.
        assertEquals(0, tickets("/hqbpmn/process/findWaitingTasksByUser", other, null).size());
        assertEquals(0, tickets("/hqbpmn/process/findWaitingTasksByUserAndCategory", other, category).size());
    }
}
