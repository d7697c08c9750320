/*
 * Smoke tests that the shared test context starts against the in-memory database and that the
 * login URL renders its menu view.
 */
package com.hq.bpmn;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

import com.hq.bpmn.common.bean.BpmnSystemParam;

public class StartTest extends WebTestBase {

    @Test
    public void engineTablesExistAndDatabaseTypeIsSet() {
        // Checks that the engine's runtime task table exists and holds no rows at the moment this
        // runs.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from ACT_RU_TASK", Integer.class));
        // The static database type must already have been set to "H2" while the context started.
        assertEquals("H2", BpmnSystemParam.BPMN_DATABASE_TYPE);
    }

    @Test
    public void loginAnswersWithItsView() throws Exception {
        // A GET is expected to answer 200 and forward to the menu JSP; the asserted path repeats
        // the "hqbpmn" segment.
        mvc.perform(get("/hqbpmn/loginValid/login"))
                .andExpect(status().isOk())
                .andExpect(forwardedUrl("/hqbpmn/hqbpmn/template/workflowMenu.jsp"));
    }
}
