/*
 * Tests the ranking and template analysis endpoints against rows seeded straight into the analysis
 * tables. Each test gets a template row whose id, category and deployment id are all dep1, so
 * analysis rows tagged with dep1 join back to tempName. The task helper writes one
 * ACT_HQ_TASKANALY row per call. Type 0 rows count as waiting and type 1 rows as finished, with a
 * duration and an assignee. The tests then read the JSON result arrays and check their order,
 * counts and durations. Random ids keep the seeded rows apart from other data in the shared
 * database.
 */
package com.hq.bpmn.bpmnanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import com.hq.bpmn.processinstance.RuntimeTestSupport;

public class AnalysisTest extends RuntimeTestSupport {

    /**
     * Random per instance, so rows from earlier tests in the same database never share this
     * deployment or template name.
     */
    private final String dep1 = "dep-" + UUID.randomUUID();
    private final String tempName = "tpl-" + UUID.randomUUID();

    /** 一个模板（按部署id与分析表相连） */
    @Before
    public void templates() {
        // dep1 is passed as ID, CATEGORY and DEPLOYMENT_ID alike, so the analysis queries that
        // join on deployment id find tempName.
        String sql = "insert into ACT_HQ_TEM_DEF (ID, NAME, CATEGORY, DEPLOYMENT_ID, VERSION_, VERSION_STATE_, APP_ID)"
                + " values (?, ?, ?, ?, 1, 1, 'test')";
        jdbc.update(sql, dep1, tempName, dep1, dep1);
    }

    /**
     * Each call gets a new random process instance id; end is epoch milliseconds turned into a
     * Timestamp, and a null duration or assignee is stored as NULL.
     */
    private void task(String dep, String actId, String actName, int type, String assignee, Integer duration, long end) {
        jdbc.update("insert into ACT_HQ_TASKANALY (PROC_INST_ID_, DEPLOYMENT_ID_, ASSIGNEE_, ACT_ID_, ACT_NAME_, TASK_TYPE_,"
                + " END_TIME_, DURATION_, APP_ID_) values (?, ?, ?, ?, ?, ?, ?, ?, 'test')", UUID.randomUUID().toString(),
                dep, assignee, actId, actName, type, new Timestamp(end), duration);
    }

    /**
     * Posts one named parameter, requires success, and returns the result array.
     */
    private JSONArray rank(String url, String name, String value) throws Exception {
        JSONObject r = pr("/hqbpmn/rankingListAnalysis/" + url, name, value);
        assertTrue(r.getBoolean("success"));
        return r.getJSONArray("result");
    }

    /** rankingListAnalysis/*：selectWaitTaskRankingByName 与 selectWaitTaskRanking 调同一个服务方法，不另测 */
    @Test
    public void rankingLists() throws Exception {
        String user = "u-" + UUID.randomUUID();
        // Seeded: n1 has two waiting rows and one finished row of 1000 ms; n2 has one waiting row
        // and finished rows of 3000 and 5000 ms, all finished rows belonging to user.
        task(dep1, "n1", "审批", 0, null, null, 0);
        task(dep1, "n1", "审批", 0, null, null, 0);
        task(dep1, "n1", "审批", 1, user, 1000, 1000);
        task(dep1, "n2", "复核", 0, null, null, 0);
        task(dep1, "n2", "复核", 1, user, 3000, 2000);
        task(dep1, "n2", "复核", 1, user, 5000, 3000);

        // Waiting counts are n1=2 and n2=1, so n1 ranks first with taskCount 2.
        JSONArray wait = rank("selectWaitTaskRanking", "name", tempName);
        assertEquals(2, wait.size());
        assertEquals("n1", wait.getJSONObject(0).getString("actId"));
        assertEquals(2, wait.getJSONObject(0).getInt("taskCount"));
        assertEquals(tempName, wait.getJSONObject(0).getString("tempName"));

        // Finished counts are n2=2 and n1=1, so n2 comes first.
        JSONArray finish = rank("selectFinishTaskRanking", "name", tempName);
        assertEquals("n2", finish.getJSONObject(0).getString("actId"));
        assertEquals(2, finish.getJSONObject(0).getInt("taskCount"));
        assertEquals(1, finish.getJSONObject(1).getInt("taskCount"));

        // n2's asserted 4000 is (3000 + 5000) / 2, so the ranking uses the mean finished duration;
        // n1's single row gives 1000.
        JSONArray duration = rank("selectTaskDurationRanking", "name", tempName);
        assertEquals("n2", duration.getJSONObject(0).getString("actId"));
        assertEquals(4000, duration.getJSONObject(0).getLong("duration"));
        assertEquals(1000, duration.getJSONObject(1).getLong("duration"));

        // Only the three finished rows carry user; the first returned is the 5000 ms row, which is
        // both the longest and the latest to end.
        JSONArray done = rank("findFinishTaskByAssignee", "assignee", user);
        assertEquals(3, done.size());
        assertEquals(5000, done.getJSONObject(0).getLong("duration"));
    }

    /** templateAnalysis/*: 模板按实例数排序；部署的节点任务数（去掉开始事件行）和节点名称 */
    @Test
    public void templateAnalysis() throws Exception {
        // Key is "an" plus the first 8 characters of a UUID; the template is then looked up by
        // category "C" + key.
        String k = "an" + UUID.randomUUID().toString().substring(0, 8);
        deploy("chain.bpmn20.xml", k);
        String dep = jdbc.queryForObject("select DEPLOYMENT_ID from ACT_HQ_TEM_DEF where CATEGORY = ?", String.class, "C" + k);
        String sql = "insert into ACT_HQ_PIPDDEPLYANALY (PROC_INST_ID_, DEPLOYMENT_ID_, APP_ID_) values (?, ?, 'test')";
        // Three instance rows for dep against one for dep1, so dep must rank above dep1 with
        // tempCount 3.
        for (String d : new String[] {dep, dep, dep, dep1}) {
            jdbc.update(sql, UUID.randomUUID().toString(), d);
        }
        JSONArray temps = pr("/hqbpmn/templateAnalysis/findHighTemplateByParam").getJSONArray("result");
        int i1 = -1, i2 = -1;
        for (int i = 0; i < temps.size(); i++) {
            if (dep1.equals(temps.getJSONObject(i).getString("deploymentId"))) i1 = i;
            if (dep.equals(temps.getJSONObject(i).getString("deploymentId"))) i2 = i;
        }
        assertTrue(i2 >= 0 && i2 < i1);
        assertEquals(3, temps.getJSONObject(i2).getInt("tempCount"));
        assertEquals(tempName, temps.getJSONObject(i1).getString("tempName"));

        // The startevent1 row must be left out of the counts while startevent_userTask stays,
        // which is why the expected map has three keys.
        task(dep, "startevent1", "开始", 1, "a", 10, 0);
        task(dep, "startevent_userTask", "开始", 1, "a", 10, 0);
        task(dep, "usertask1", "科长审批", 0, null, null, 0);
        task(dep, "usertask1", "科长审批", 0, null, null, 0);
        task(dep, "usertask1", "科长审批", 1, "a", 10, 0);
        JSONObject counts = pr("/hqbpmn/templateAnalysis/findTaskCountByDeploymentId", "deploymentId", dep);
        // A TreeMap sorts the keys, so toString gives a fixed order that can be compared as a
        // string.
        Map<String, Integer> byAct = new TreeMap<>();
        for (Object o : counts.getJSONArray("result")) {
            JSONObject p = (JSONObject) o;
            byAct.put(p.getString("actId") + "/" + p.getInt("taskType"), p.getInt("taskCount"));
        }
        assertEquals("{startevent_userTask/1=1, usertask1/0=2, usertask1/1=1}", byAct.toString());
        // obj lists the deployment's node ids and names in parallel, in the order asserted, with
        // startevent_userTask first.
        JSONObject nodes = counts.getJSONObject("obj");
        assertEquals("[\"startevent_userTask\",\"usertask1\",\"usertask2\",\"usertask3\",\"endevent1\"]",
                nodes.getJSONArray("actIds").toString());
        assertEquals("[\"开始\",\"科长审批\",\"处长审批\",\"局长审批\",\"结束\"]", nodes.getJSONArray("actNames").toString());
    }
}
