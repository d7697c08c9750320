/*
 * Runs the process instance monitoring query against a real running instance. It creates two
 * engine users and deploys an inline one-task process that names both as candidates. It starts the
 * process with a business key and a title variable, then queries by title text and one candidate.
 * The returned row must join the ticket, title, current task and both candidates' ids and names,
 * and report state 1.
 */
package com.hq.bpmn.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.identity.User;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.extras.service.BpmnProcInstService;

/**
 * 流程实例监控的查询在 H2 上跑 HqBpmnSqlUtils 给的 SQL（wmsys.wm_concat、to_clob 用 stubs/ 的代替）
 */
public class BpmnProcInstServiceTest extends WebTestBase {

    @Autowired
    private ProcessEngine processEngine;

    @Autowired
    private BpmnProcInstService bpmnProcInstService;

    @Test
    public void allInfoJoinsCandidatesOfRunningInstance() {
        // A nanoTime suffix keeps the users, process key and title unique within the shared
        // engine.
        String k = "pi" + System.nanoTime();
        IdentityService ids = processEngine.getIdentityService();
        // First names are "N" plus the user id, so candidate names can be checked apart from ids.
        for (String u : Arrays.asList(k + "a", k + "b")) {
            User user = ids.newUser(u);
            user.setFirstName("N" + u);
            ids.saveUser(user);
        }
        // Start event s leads to user task t, whose candidates are both users, then to end event
        // e; the instance therefore waits at t.
        String xml = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='" + k + "'>"
                + "<process id='" + k + "' isExecutable='true'><startEvent id='s'/><sequenceFlow id='f1' sourceRef='s' targetRef='t'/>"
                + "<userTask id='t' name='审核' xmlns:activiti='http://activiti.org/bpmn' activiti:candidateUsers='" + k + "a," + k + "b'/>"
                + "<sequenceFlow id='f2' sourceRef='t' targetRef='e'/><endEvent id='e'/></process></definitions>";
        processEngine.getRepositoryService().createDeployment().addString(k + ".bpmn20.xml", xml).deploy();
        // The business key becomes ticketId, and hqWorkFlowTitle01 becomes piTitle.
        processEngine.getRuntimeService().startProcessInstanceByKey(k, "ticket-" + k,
                Collections.<String, Object>singletonMap("hqWorkFlowTitle01", "标题" + k));

        Map<String, Object> cond = new HashMap<String, Object>();
        // Empty pdCategory; processTitle k appears in the title "标题" + k, and the candidate filter
        // names only the second user.
        cond.put("pdCategory", "");
        cond.put("processTitle", k);
        cond.put("currentTaskUser", k + "b");
        ProcessResult<List<BpmnProcInstInfo>> pr = bpmnProcInstService.queryProcInstAllInfoByCondition(cond);

        assertTrue(pr.isSuccess());
        assertEquals(1, pr.getResult().size());
        BpmnProcInstInfo info = pr.getResult().get(0);
        assertEquals("ticket-" + k, info.getTicketId());
        assertEquals("标题" + k, info.getPiTitle());
        assertEquals("t", info.getActIds());
        assertEquals("审核", info.getTaskNames());
        // The joined ids and names are compared as sets because their concatenation order is not
        // fixed.
        assertEquals(new HashSet<String>(Arrays.asList(k + "a", k + "b")),
                new HashSet<String>(Arrays.asList(info.getCandidateUserIds().split(","))));
        assertEquals(new HashSet<String>(Arrays.asList("N" + k + "a", "N" + k + "b")),
                new HashSet<String>(Arrays.asList(info.getCandidateUserNames().split(","))));
        // A running instance is expected to report processState 1.
        assertEquals(1, info.getProcessState());
    }
}
