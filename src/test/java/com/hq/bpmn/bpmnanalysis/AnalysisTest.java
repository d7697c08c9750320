package com.hq.bpmn.bpmnanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.bpmnanalysis.bean.HighTemplateAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.service.IHighTemplateAnalysisService;

public class AnalysisTest extends WebTestBase {

    @Autowired
    private IHighTemplateAnalysisService highTemplateAnalysisService;

    private final String dep1 = "dep-" + UUID.randomUUID();
    private final String dep2 = "dep-" + UUID.randomUUID();
    private final String tempName = "tpl-" + UUID.randomUUID();

    /** 两个已部署模板 */
    @Before
    public void templates() {
        String sql = "insert into ACT_HQ_TEM_DEF (ID, NAME, CATEGORY, DEPLOYMENT_ID, VERSION_, VERSION_STATE_, APP_ID)"
                + " values (?, ?, ?, ?, 1, 1, 'test')";
        jdbc.update(sql, dep1, tempName, dep1, dep1);
        jdbc.update(sql, dep2, tempName + "-2", dep2, dep2);
    }

    private void task(String dep, String actId, String actName, int type, String assignee, Integer duration, long end) {
        jdbc.update("insert into ACT_HQ_TASKANALY (PROC_INST_ID_, DEPLOYMENT_ID_, ASSIGNEE_, ACT_ID_, ACT_NAME_, TASK_TYPE_,"
                + " END_TIME_, DURATION_, APP_ID_) values (?, ?, ?, ?, ?, ?, ?, ?, 'test')", UUID.randomUUID().toString(),
                dep, assignee, actId, actName, type, new Timestamp(end), duration);
    }

    private JSONArray rank(String url, String name, String value) throws Exception {
        String body = mvc.perform(post("/hqbpmn/rankingListAnalysis/" + url).param(name, value))
                .andReturn().getResponse().getContentAsString();
        JSONObject pr = JSONObject.fromObject(body);
        assertTrue(pr.getBoolean("success"));
        return pr.getJSONArray("result");
    }

    @Test
    public void rankingLists() throws Exception {
        String user = "u-" + UUID.randomUUID();
        task(dep1, "n1", "审批", 0, null, null, 0);
        task(dep1, "n1", "审批", 0, null, null, 0);
        task(dep1, "n1", "审批", 1, user, 1000, 1000);
        task(dep1, "n2", "复核", 0, null, null, 0);
        task(dep1, "n2", "复核", 1, user, 3000, 2000);
        task(dep1, "n2", "复核", 1, user, 5000, 3000);

        JSONArray wait = rank("selectWaitTaskRanking", "name", tempName);
        assertEquals(2, wait.size());
        assertEquals("n1", wait.getJSONObject(0).getString("actId"));
        assertEquals(2, wait.getJSONObject(0).getInt("taskCount"));
        assertEquals(tempName, wait.getJSONObject(0).getString("tempName"));

        JSONArray finish = rank("selectFinishTaskRanking", "name", tempName);
        assertEquals("n2", finish.getJSONObject(0).getString("actId"));
        assertEquals(2, finish.getJSONObject(0).getInt("taskCount"));
        assertEquals(1, finish.getJSONObject(1).getInt("taskCount"));

        JSONArray duration = rank("selectTaskDurationRanking", "name", tempName);
        assertEquals("n2", duration.getJSONObject(0).getString("actId"));
        assertEquals(4000, duration.getJSONObject(0).getLong("duration"));
        assertEquals(1000, duration.getJSONObject(1).getLong("duration"));

        JSONArray done = rank("findFinishTaskByAssignee", "assignee", user);
        assertEquals(3, done.size());
        assertEquals(5000, done.getJSONObject(0).getLong("duration"));
    }

    @Test
    public void templateAndTaskAnalysis() {
        for (int i = 0; i < 3; i++) {
            jdbc.update("insert into ACT_HQ_PIPDDEPLYANALY (PROC_INST_ID_, DEPLOYMENT_ID_, APP_ID_) values (?, ?, 'test')",
                    UUID.randomUUID().toString(), dep2);
        }
        jdbc.update("insert into ACT_HQ_PIPDDEPLYANALY (PROC_INST_ID_, DEPLOYMENT_ID_, APP_ID_) values (?, ?, 'test')",
                UUID.randomUUID().toString(), dep1);
        // highest instance count first
        List<HighTemplateAnalysisDomain> temps = highTemplateAnalysisService.findHighTemplateProins(new HashMap<String, String>());
        int i1 = -1, i2 = -1;
        for (int i = 0; i < temps.size(); i++) {
            if (dep1.equals(temps.get(i).getDeploymentId())) i1 = i;
            if (dep2.equals(temps.get(i).getDeploymentId())) i2 = i;
        }
        assertTrue(i2 >= 0 && i2 < i1);
        assertEquals(Integer.valueOf(3), temps.get(i2).getTempCount());
        assertEquals(tempName, temps.get(i1).getTempName());

        task(dep2, "startevent1", "开始", 1, "a", 10, 0);
        task(dep2, "n1", "审批", 0, null, null, 0);
        task(dep2, "n1", "审批", 0, null, null, 0);
        task(dep2, "n1", "审批", 1, "a", 10, 0);
        Map<String, String> param = new HashMap<>();
        param.put("deploymentId", dep2);
        Map<String, Integer> counts = new HashMap<>();
        for (ProinsTaskAnalysisDomain p : highTemplateAnalysisService.findTaskAnalymentByDeploymentId(param)) {
            counts.put(p.getActId() + "/" + p.getTaskType(), p.getTaskCount());
        }
        assertEquals(3, counts.size());
        assertEquals(Integer.valueOf(2), counts.get("n1/0"));
        assertEquals(Integer.valueOf(1), counts.get("n1/1"));
        assertEquals(4, highTemplateAnalysisService.findTaskCountByDeploymentId(param).size());
    }
}
