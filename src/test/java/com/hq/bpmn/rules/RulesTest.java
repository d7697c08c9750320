/*
 * Drives the /hqbpmn/rules endpoints: saving, listing and deleting sequence rules in
 * ACT_HQ_SEQUENCERULE, the editor's lookup lists, and the rule check. call posts a request and
 * parses the body as JSON without checking the HTTP status. save builds a rule in which every
 * condition field is fixed and only the id, code, name, flow and definition vary.
 */
package com.hq.bpmn.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.hq.bpmn.WebTestBase;

public class RulesTest extends WebTestBase {

    private JSONObject call(MockHttpServletRequestBuilder req) throws Exception {
        return JSONObject.fromObject(mvc.perform(req).andReturn().getResponse().getContentAsString());
    }

    /**
     * An empty or null id inserts a new rule, and the id of a stored rule updates that rule.
     */
    private MockHttpServletRequestBuilder save(String id, String code, String name, String flow, String pd) {
        return post("/hqbpmn/rules/saveSequencerule").param("id", id).param("code", code).param("name", name)
                .param("sequenceFlow", flow).param("category", "cat").param("procDefId", pd)
                .param("isInclue", "1").param("matchConditionType", "2").param("matchConditionCode", "==")
                .param("businessElement", "a1").param("value1", "v1");
    }

    @Test
    public void saveSelectAndDeleteRules() throws Exception {
        // Random definition ids and codes keep the counts below limited to this test's rows.
        String pd = "pd-" + UUID.randomUUID();
        String code = "c-" + UUID.randomUUID();
        call(save("", code, "first", "flow1", pd));
        String id = jdbc.queryForObject("select ID from ACT_HQ_SEQUENCERULE where PROC_DEF_ID = ?", String.class, pd);
        call(save(id, code, "renamed", "flow1", pd));
        // A null id inserts just as the empty id did, so there are 2 rows: the renamed rule on
        // flow1 and a new one on flow2.
        call(save(null, code, "second", "flow2", pd));
        assertEquals(Integer.valueOf(2), jdbc.queryForObject(
                "select count(*) from ACT_HQ_SEQUENCERULE where PROC_DEF_ID = ?", Integer.class, pd));

        // Filtering on the flow and the definition returns only the flow1 rule, and the type
        // posted as "2" is returned as the integer 2.
        JSONArray found = call(post("/hqbpmn/rules/selectSequencerule").param("sequenceFlow", "flow1")
                .param("procDefId", pd)).getJSONArray("result");
        assertEquals(1, found.size());
        assertEquals("renamed", found.getJSONObject(0).getString("name"));
        assertEquals(2, found.getJSONObject(0).getInt("matchConditionType"));
        JSONObject one = call(post("/hqbpmn/rules/selectSequenceruleByID").param("id", id)).getJSONObject("result");
        assertEquals("v1", one.getString("value1"));

        call(post("/hqbpmn/rules/deleteSequenceruleByID").param("id", id));
        // Deleting by id removes one rule. Both rules share the code, so deleting by code then
        // removes the other one and the count is 0.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject(
                "select count(*) from ACT_HQ_SEQUENCERULE where PROC_DEF_ID = ?", Integer.class, pd));
        call(post("/hqbpmn/rules/deleteSequenceruleByCode").param("code", code));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "select count(*) from ACT_HQ_SEQUENCERULE where PROC_DEF_ID = ?", Integer.class, pd));
    }

    @Test
    public void lookupsForTheRuleEditor() throws Exception {
        String id = UUID.randomUUID().toString();
        // The condition row is inserted directly, and getRuleMatch filters on its TYPE of 7001.
        jdbc.update("insert into ACT_HQ_RULE_MATCH_CONDITION (ID, TYPE, CODE, NAME) values (?, 7001, 'between', '区间')", id);
        JSONArray conditions = call(post("/hqbpmn/rules/getRuleMatch").param("type", "7001")).getJSONArray("result");
        assertEquals(1, conditions.size());
        assertEquals("between", conditions.getJSONObject(0).getString("code"));

        // The test expects fixed list sizes for these inputs: 39 business elements and 5 values.
        assertEquals(39, call(post("/hqbpmn/rules/getBusinessElements").param("busFrom", "f")).getJSONArray("result").size());
        assertEquals(5, call(post("/hqbpmn/rules/getValueSet").param("busCode", "b")).getJSONArray("result").size());
    }

    /** rules/test checks the rules stored on procDefId "1" and sequenceFlow "1"; rules of one code are ANDed. */
    @Test
    public void ruleCheckMatchesAndFails() throws Exception {
        // The rows are stored on procDefId '1' and flow '1', which are the values the check
        // endpoint reads, and the finally block removes them even when an assertion fails.
        String sql = "insert into ACT_HQ_SEQUENCERULE (ID, CODE, PROC_DEF_ID, SEQUENCE_FLOW, BUSINESS_ELEMENT,"
                + " MATCH_CONDITION_CODE, IS_INCLUE, VALUE1, VALUE2, VALUE3) values (?, ?, '1', '1', ?, ?, ?, ?, ?, ?)";
        try {
            jdbc.update(sql, "rt-1", "A", "a1", "==", 1, "x", null, null);
            jdbc.update(sql, "rt-2", "A", "a2", "between", 1, "10", "20", null);
            // Code A requires a1 == x and a2 between 10 and 20, with IS_INCLUE 1. Code B checks a3
            // against the list "p,q" with IS_INCLUE 0.
            jdbc.update(sql, "rt-3", "B", "a3", "check", 0, null, null, "p,q");

            // a1=x and a2=15 satisfy both rules of code A, so the check succeeds.
            assertTrue(call(post("/hqbpmn/rules/test").param("a1", "x").param("a2", "15")).getBoolean("success"));
            // A fails on a2; B fails because p is in the excluded list
            assertFalse(call(post("/hqbpmn/rules/test").param("a1", "x").param("a2", "25").param("a3", "p"))
                    .getBoolean("success"));
            // a3 alone cannot satisfy code A, yet z is outside B's excluded list, so the test
            // expects one fully satisfied code to be enough.
            assertTrue(call(post("/hqbpmn/rules/test").param("a3", "z")).getBoolean("success"));
        } finally {
            jdbc.update("delete from ACT_HQ_SEQUENCERULE where PROC_DEF_ID = '1' and SEQUENCE_FLOW = '1'");
        }
    }
}
