/*
 * Calls DAOs and services that write straight into the engine's runtime and history tables, and
 * then reads the results back through Activiti's own query API to show that the engine accepts the
 * rows. Each test starts a new instance through startAndGetTask and works on its single open task.
 * The tests cover candidate-user links, the execution lookup and the rewriting of a counter
 * variable, pretend-finishing an instance and cancelling that, and the proxy flag on a sub-task.
 */
package com.hq.bpmn.processinstance.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.Task;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.ProcessFixture;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnSubTask;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.unify.service.UnifyService;

/**
 * 运行时直接维护引擎表的语句，在引擎建出的实例上调用，查引擎读回的结果
 */
public class ProcessRuntimeDaoTest extends WebTestBase {

    @Autowired
    private ProcessEngine engine;

    @Autowired
    private BpmnActRuIdentityLinkDao identityLinkDao;

    @Autowired
    private BpmnActRuExecutionDao executionDao;

    @Autowired
    @Qualifier("processInstanceServiceImpl")
    private ProcessInstanceService processInstanceService;

    @Autowired
    @Qualifier("unifyServiceImpl")
    private UnifyService unifyService;

    /**
     * singleResult throws if the business key matches more than one active task, so this relies on
     * the process opening with a single user task.
     */
    private Task startAndGetTask(String category, String ticket, Map<String, Object> variables) {
        ProcessFixture.start(engine, category, ProcessFixture.uid("g"), ProcessFixture.uid("u"), ticket, variables);
        return engine.getTaskService().createTaskQuery().processInstanceBusinessKey(ticket).singleResult();
    }

    @Test
    public void candidateUsersAddedAndRemovedByTask() {
        Task task = startAndGetTask(ProcessFixture.uid("cat"), ProcessFixture.uid("t"), null);
        String u1 = ProcessFixture.uid("u");
        String u2 = ProcessFixture.uid("u");
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        map.put("taskIds", Arrays.asList(task.getId()));
        map.put("userIds", Arrays.asList(u1, u2));
        // The DAO returns the number of rows it inserted: one task and two users give 2.
        assertEquals(2, identityLinkDao.addRuCandidateUserByTaskIds(map));
        TaskService taskService = engine.getTaskService();
        // The engine's candidate query finds the task through a link that the DAO wrote, so the
        // row has the shape the engine reads.
        assertEquals(task.getId(), taskService.createTaskQuery().taskCandidateUser(u2).singleResult().getId());

        Map<String, String> one = new HashMap<String, String>();
        one.put("taskId", task.getId());
        one.put("userId", u1);
        // Only the link for this task and u1 is removed, and u2 stays a candidate.
        assertEquals(1, identityLinkDao.deleteCandidateUser(one));
        assertEquals(0, taskService.createTaskQuery().taskCandidateUser(u1).count());
        assertEquals(1, taskService.createTaskQuery().taskCandidateUser(u2).count());

        // 处理人列表为空时不插入
        map.put("userIds", new ArrayList<String>());
        assertEquals(0, identityLinkDao.addRuCandidateUserByTaskIds(map));
    }

    @Test
    public void executionNodeAndCounterVariables() {
        // The start variable gives the instance an integer nrOfInstances of 3 that can be
        // rewritten.
        Task task = startAndGetTask(ProcessFixture.uid("cat"), ProcessFixture.uid("t"),
                Collections.<String, Object>singletonMap("nrOfInstances", 3));
        // One row comes back for the execution, keyed by the engine's column names, with its
        // instance, its current activity and its definition.
        List<Map<String, Object>> rows = executionDao.selectPiIdAndActIdByExecutionId(task.getExecutionId());
        assertEquals(1, rows.size());
        assertEquals(task.getProcessInstanceId(), rows.get(0).get("PROC_INST_ID_"));
        assertEquals("usertask1", rows.get(0).get("ACT_ID_"));
        assertEquals(task.getProcessDefinitionId(), rows.get(0).get("PROC_DEF_ID_"));

        // 计数变量按文本改写，引擎读回的整数随之改变
        Map<String, Object> param = new HashMap<String, Object>();
        // The process instance id is passed as the execution id because a start variable is held
        // on the instance's own execution.
        param.put("executionId", task.getProcessInstanceId());
        param.put("variableName", "nrOfInstances");
        // The new value is passed as the text "5". Each update touches one row, in the runtime
        // table and in the history table.
        param.put("variableValue", "5");
        assertEquals(1, executionDao.updateRuVariableByExecutionIdAndVariableName(param));
        assertEquals(1, executionDao.updateHiVariableByExecutionIdAndVariableName(param));
        // Both engine reads return the Integer 5, so the rewrite reaches what the engine
        // deserializes.
        assertEquals(5, engine.getRuntimeService().getVariable(task.getProcessInstanceId(), "nrOfInstances"));
        assertEquals(5, engine.getHistoryService().createHistoricVariableInstanceQuery()
                .processInstanceId(task.getProcessInstanceId()).variableName("nrOfInstances").singleResult().getValue());
    }

    @Test
    public void pretendFinishAndItsCancelRewriteHistory() {
        String category = ProcessFixture.uid("cat");
        String ticket = ProcessFixture.uid("t");
        String user = ProcessFixture.uid("u");
        Task task = startAndGetTask(category, ticket, null);
        String piId = task.getProcessInstanceId();
        BpmnExecutionInfo info = new BpmnExecutionInfo();
        info.setBpmnType(category);
        info.setTicketId(ticket);
        info.setUserId(user);
        HistoryService history = engine.getHistoryService();

        // The instance is found by category and ticket, and the user in info becomes the assignee
        // of the open task.
        assertTrue(unifyService.pretendFinishProcess(info).isSuccess());
        assertNotNull(history.createHistoricProcessInstanceQuery().processInstanceId(piId).singleResult().getEndTime());
        HistoricTaskInstance hiTask = history.createHistoricTaskInstanceQuery().taskId(task.getId()).singleResult();
        assertEquals(user, hiTask.getAssignee());
        // "completed" is the delete reason that the engine writes for a task completed in the
        // normal way.
        assertEquals("completed", hiTask.getDeleteReason());
        assertNotNull(hiTask.getEndTime());
        // Exactly one endEvent activity row is written for the instance.
        assertEquals(1, history.createHistoricActivityInstanceQuery().processInstanceId(piId).activityType("endEvent").count());

        assertTrue(unifyService.cancelPretendFinishProcess(info).isSuccess());
        // Cancelling clears the instance and task end times and removes the endEvent row and the
        // finished usertask1 row.
        assertNull(history.createHistoricProcessInstanceQuery().processInstanceId(piId).singleResult().getEndTime());
        assertNull(history.createHistoricTaskInstanceQuery().taskId(task.getId()).singleResult().getEndTime());
        assertEquals(0, history.createHistoricActivityInstanceQuery().processInstanceId(piId).activityType("endEvent").count());
        assertEquals(0, history.createHistoricActivityInstanceQuery().processInstanceId(piId).activityId("usertask1").finished().count());
    }

    @Test
    public void subTaskKeepsItsProxyFlag() {
        String category = ProcessFixture.uid("cat");
        String ticket = ProcessFixture.uid("t");
        String assignee = ProcessFixture.uid("u");
        Task parent = startAndGetTask(category, ticket, null);
        BpmnSubTask sub = new BpmnSubTask();
        sub.setParentTaskId(parent.getId());
        sub.setSubTaskAssignee(assignee);
        sub.setSubTaskOwner(assignee);
        sub.setSubTaskName("会签意见");
        sub.setIsProxy("Y");
        // createSubTask sets the new task's id on sub, and the lookups below depend on that id.
        assertTrue(processInstanceService.createSubTask(sub).isSuccess());
        // The flag is stored in ACT_HQ_SUB_TASK under both the sub-task's id and its parent's id.
        assertEquals("Y", jdbc.queryForObject("select IS_PROXY from ACT_HQ_SUB_TASK where TASK_ID = ? and PARENT_TASK_ID = ?",
                String.class, sub.getTaskId(), parent.getId()));

        BpmnExecutionInfo info = new BpmnExecutionInfo();
        info.setUserId(assignee);
        info.setBpmnType(category);
        info.setTicketId(ticket);
        // The result map is keyed by the parent task's name, and 审核 is the name of the first task.
        ProcessResult<Map<String, List<BpmnSubTask>>> pr = processInstanceService.queryBpmnSubTask(info);
        List<BpmnSubTask> subTasks = pr.getResult().get("审核");
        assertEquals(1, subTasks.size());
        assertEquals(sub.getTaskId(), subTasks.get(0).getTaskId());
        assertEquals("Y", subTasks.get(0).getIsProxy());
        // For a sub-task whose assignee is the querying user, both isProxy and isExecution come
        // back as Y.
        assertEquals("Y", subTasks.get(0).getIsExecution());
    }
}
