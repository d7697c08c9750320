/*
 * Deploys a small BPMN process straight into Activiti, marks it as simple mode and drives it
 * through the bpmnService facade. A businessCustomCondition bean registered at runtime decides,
 * per ticket, whether the start task leads to usertaskA or usertaskB. The test checks the created
 * tickets, their task keys and descriptions, and the ACT_HQ_PROCINST and ACT_HQ_TASKINST rows.
 * deploy() runs first, because it creates the user, group, definition and task-extension rows that
 * the later calls use.
 */
package com.hq.bpmn.templatedef.service.impl.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.WfBeanFactory;
import com.hq.bpmn.extras.service.BusinessCustomConditionService;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.unify.service.BpmnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A simple-mode template through the bpmnService facade: batch create, the branch chosen per ticket by a
 * businessCustomCondition bean (node info, one-step completion and the layered node list: unify.SimpleEngineTest).
 */
public class BpmnTemplateDefSimpleServiceTest extends WebTestBase {

    /**
     * Used as the BPMN targetNamespace, which Activiti stores as the process definition category,
     * and as the category passed to the facade and to waitingKey.
     */
    private static final String CAT = "hSimpleCat";
    /**
     * The only candidate starter of the process and the member of hSimpleGroup.
     */
    private static final String USER = "hSimpleUser";

    /**
     * The start task branches on businessCustomCondition_hSimpleCond: true leads to A and then B,
     * false leads straight to B. B carries the documentation docB.
     */
    private static final String BPMN = "<?xml version='1.0' encoding='UTF-8'?>"
            + "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
            + " xmlns:activiti='http://activiti.org/bpmn' targetNamespace='" + CAT + "'>"
            + "<process id='hSimple' name='hSimple' isExecutable='true' activiti:candidateStarterUsers='" + USER + "'>"
            + "<startEvent id='startevent1'/>"
            + "<sequenceFlow id='f0' sourceRef='startevent1' targetRef='startevent_userTask'/>"
            + "<userTask id='startevent_userTask' name='start' activiti:candidateGroups='hSimpleGroup'/>"
            + "<sequenceFlow id='f1' sourceRef='startevent_userTask' targetRef='usertaskA'>"
            + "<conditionExpression>${businessCustomCondition_hSimpleCond == true}</conditionExpression></sequenceFlow>"
            + "<sequenceFlow id='f2' sourceRef='startevent_userTask' targetRef='usertaskB'>"
            + "<conditionExpression>${businessCustomCondition_hSimpleCond == false}</conditionExpression></sequenceFlow>"
            + "<userTask id='usertaskA' name='A' activiti:candidateGroups='hSimpleGroup'/>"
            + "<sequenceFlow id='f3' sourceRef='usertaskA' targetRef='usertaskB'/>"
            + "<userTask id='usertaskB' name='B' activiti:candidateGroups='hSimpleGroup'><documentation>docB</documentation></userTask>"
            + "<sequenceFlow id='f4' sourceRef='usertaskB' targetRef='endevent1'/>"
            + "<endEvent id='endevent1'/>"
            + "</process></definitions>";

    @Autowired
    @Qualifier("bpmnService")
    private BpmnService bpmnService;

    @Autowired
    private ProcessEngine processEngine;

    @Test
    public void simpleTemplateGoesThroughTheSimpleEngine() throws Exception {
        String pdId = deploy();
        // the business system's condition: t1 to A, t2 to B
        ((ConfigurableApplicationContext) WfBeanFactory.getContext()).getBeanFactory().registerSingleton(
                "hSimpleCond", new BusinessCustomConditionService() {
                    // Receives the ticket ids as a batch and returns one flag per id; only hS1
                    // maps to true.
                    public Map<String, Boolean> conditionMethod(List<String> ticketIds) {
                        Map<String, Boolean> result = new HashMap<String, Boolean>();
                        for (String ticketId : ticketIds) {
                            result.put(ticketId, "hS1".equals(ticketId));
                        }
                        return result;
                    }
                });

        // The ticket ids are comma-separated, and the assertions expect the results in the same
        // order.
        ProcessResult<List<BpmnTicket>> created = bpmnService.batchCreateBpmnProcessWithNextTask(USER, CAT, "hS1,hS2", "");
        assertTrue(created.getMessage(), created.isSuccess());
        assertEquals(2, created.getResult().size());
        assertEquals("usertaskA", created.getResult().get(0).getStateKey());
        assertEquals("hS1", created.getResult().get(0).getTicketId());
        assertEquals("usertaskB", created.getResult().get(1).getStateKey());
        // The description is the documentation of the task the ticket waits at, here docB.
        assertEquals("docB", created.getResult().get(1).getDescription());
        // Both instances are recorded for this definition with PROC_STATUS_ 0.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject(
                "select count(*) from ACT_HQ_PROCINST where PROC_DEF_ID_ = ? and PROC_STATUS_ = 0", Integer.class, pdId));
        // Confirms from ACT_HQ_TASKINST that hS2 waits at usertaskB.
        assertEquals("usertaskB", waitingKey("hS2"));
    }

    private String deploy() {
        IdentityService identity = processEngine.getIdentityService();
        // The user and group match candidateStarterUsers and candidateGroups in the BPMN.
        identity.saveUser(identity.newUser(USER));
        identity.saveGroup(identity.newGroup("hSimpleGroup"));
        identity.createMembership(USER, "hSimpleGroup");
        // The resource name ends in .bpmn20.xml, which Activiti parses as a process definition.
        String deploymentId = processEngine.getRepositoryService().createDeployment()
                .addString("hSimple.bpmn20.xml", BPMN).deploy().getId();
        String pdId = processEngine.getRepositoryService().createProcessDefinitionQuery()
                .deploymentId(deploymentId).singleResult().getId();
        // simple mode for the category; task extension rows as the designer saves them
        jdbc.update("update ACT_RE_PROCDEF set BATCH_TYPE_ = '1' where ID_ = ?", pdId);
        // One extension row per user task; the ID is pdId+key, so it is unique per definition.
        for (String key : new String[] {"startevent_userTask", "usertaskA", "usertaskB"}) {
            jdbc.update("insert into ACT_HQ_TASK_EXTEND (ID, PROCESS_DEFINITION_ID, TASK_KEY) values (?, ?, ?)",
                    pdId + key, pdId, key);
        }
        return pdId;
    }

    /**
     * Returns the key of the ticket's open task (END_TIME_ null) in CAT, or null if there is none;
     * if there are several, it returns the first row.
     */
    private String waitingKey(String ticketId) {
        List<String> keys = jdbc.queryForList("select TASK_DEF_KEY_ from ACT_HQ_TASKINST where BUSINESS_KEY_ = ?"
                + " and PROC_DEF_CATEGORY_ = ? and END_TIME_ is null", String.class, ticketId, CAT);
        return keys.isEmpty() ? null : keys.get(0);
    }
}
