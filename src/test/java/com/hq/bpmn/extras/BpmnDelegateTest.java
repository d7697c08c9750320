/*
 * Drives the delegation rule endpoints over HTTP and checks the ACT_HQ_DELEGATE table directly
 * after each step. The first test creates a rule, updates it by id, finds it in the full list, and
 * reads it back with its dates expanded. It then toggles the state both ways and deletes it. The
 * second test checks that setting the current state again, or deleting an unknown id, fails and
 * changes nothing.
 */
package com.hq.bpmn.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import com.hq.bpmn.WebTestBase;

/**
 * 委托规则：bpmnDelegate/*
 */
public class BpmnDelegateTest extends WebTestBase {

    /**
     * Relative URLs in this class resolve under /hqbpmn/bpmnDelegate/.
     */
    @Override
    protected String urlPrefix() {
        return "/hqbpmn/bpmnDelegate/";
    }

    /**
     * The rule travels as one jsonDataStr parameter holding relaxed JSON with single-quoted
     * values.
     */
    private void save(String json) throws Exception {
        assertTrue(pr("saveOrUpdateDelegate", "jsonDataStr", json).getBoolean("success"));
    }

    /**
     * Finds the rule by USER_ID; each test uses a fresh user, so exactly one row is expected.
     */
    private Map<String, Object> row(String userId) {
        return jdbc.queryForMap("select * from ACT_HQ_DELEGATE where USER_ID = ?", userId);
    }

    @Test
    public void saveListReadSwitchAndDelete() throws Exception {
        String user = "dlg" + System.nanoTime();
        // Without an id the save creates a row, which starts with STATE 1.
        save("{userId:'" + user + "',toUserId:'t1,t2',bpmnType:'catA',startTime:'2024-01-01',endTime:'2024-12-31'}");
        Map<String, Object> row = row(user);
        String id = (String) row.get("ID");
        assertEquals("t1,t2", row.get("TO_USER_ID"));
        assertEquals(1, ((Number) row.get("STATE")).intValue());

        // Passing the existing id updates that row in place, replacing the targets and the
        // category list.
        save("{id:'" + id + "',userId:'" + user + "',toUserId:'t3',bpmnType:'catA,catB',startTime:'2024-02-01',endTime:'2024-12-31'}");
        row = row(user);
        assertEquals("t3", row.get("TO_USER_ID"));
        assertEquals("catA,catB", row.get("BPMN_TYPE"));

        JSONArray all = pr("selectAllBpmnDelegate").getJSONArray("result");
        boolean listed = false;
        for (Object o : all) {
            // Scans the whole list because the new rule's position in it is not fixed.
            listed |= id.equals(((JSONObject) o).getString("id"));
        }
        assertTrue(listed);

        JSONObject read = pr("selectBpmnDelegateById", "id", id).getJSONObject("result");
        assertEquals(user, read.getString("userId"));
        // A date-only startTime is read back with a 00:00:00 time.
        assertEquals("2024-02-01 00:00:00", read.getString("startTime"));

        // The local pr only hides the name as a variable; pr(...) calls below still resolve to the
        // inherited method.
        JSONObject pr = pr("modifyVersionStateById", "id", id, "versionState", "0");
        assertTrue(pr.getBoolean("success"));
        assertEquals("停用成功", pr.getString("message"));
        assertEquals(0, ((Number) row(user).get("STATE")).intValue());
        pr = pr("modifyVersionStateById", "id", id, "versionState", "1");
        assertEquals("启用成功", pr.getString("message"));
        assertEquals(1, ((Number) row(user).get("STATE")).intValue());

        assertTrue(pr("deleteBpmnDelegateById", "id", id).getBoolean("success"));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from ACT_HQ_DELEGATE where ID = ?", Integer.class, id));
    }

    @Test
    public void refusesSameStateAndUnknownId() throws Exception {
        String user = "dlg" + System.nanoTime();
        save("{userId:'" + user + "',toUserId:'t1',bpmnType:'catA',startTime:'2024-01-01',endTime:'2024-12-31'}");
        String id = (String) row(user).get("ID");

        // A new rule is already state 1, so enabling it again must fail with the "already enabled"
        // message.
        JSONObject pr = pr("modifyVersionStateById", "id", id, "versionState", "1");
        assertFalse(pr.getBoolean("success"));
        assertEquals("已经处于启用状态", pr.getString("message"));
        pr("modifyVersionStateById", "id", id, "versionState", "0");
        pr = pr("modifyVersionStateById", "id", id, "versionState", "0");
        assertFalse(pr.getBoolean("success"));
        assertEquals("已经处于停用状态", pr.getString("message"));

        // Deleting an id that does not exist fails, and the user's row is still there afterwards.
        assertFalse(pr("deleteBpmnDelegateById", "id", "no-such-" + id).getBoolean("success"));
        assertEquals(1, jdbc.queryForList("select ID from ACT_HQ_DELEGATE where USER_ID = ?", user).size());
    }
}
