/*
 * Posting to addBpmnTaskExtend with no parameters stores a row with fixed values under ID '456',
 * and the test reads that row back column by column.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.Test;

import com.hq.bpmn.WebTestBase;

public class BpmnTaskExtendTest extends WebTestBase {

    @Test
    public void addBpmnTaskExtendStoresItsFixedRow() throws Exception {
        // Removing any earlier row first is needed because queryForMap below throws unless exactly
        // one row matches.
        jdbc.update("delete from ACT_HQ_TASK_EXTEND where ID = '456'");

        // The endpoint answers 200 with an empty body, so only the table shows the result.
        mvc.perform(post("/hqbpmn/BpmnTaskExtend/addBpmnTaskExtend"))
                .andExpect(status().isOk())
                .andExpect(content().string(""));

        Map<String, Object> row = jdbc.queryForMap("select * from ACT_HQ_TASK_EXTEND where ID = '456'");
        assertEquals("tj_yyy_wf123", row.get("PROCESS_DEFINITION_ID"));
        assertEquals("yyy123", row.get("TASK_KEY"));
        assertEquals("button123", row.get("CUSTOM_BUTTON"));
        // The flag columns are read through Number because the JDBC type returned depends on the
        // database.
        assertEquals(1, ((Number) row.get("CREATE_SUB_TASK")).intValue());
        assertEquals(1, ((Number) row.get("TO_BE_RECEIVED")).intValue());
        assertEquals(0, ((Number) row.get("TO_BE_REVOKED")).intValue());
    }
}
