/*
 * Checks that the deploy endpoint loads the process file named by bpmnName into the engine, and
 * that it rejects a name that climbs out of its folder. Each test counts the definitions with key
 * hqDefaultProcess before and after the call. Definitions left by earlier deployments therefore do
 * not affect the result: a good deploy adds one and a refused deploy adds none.
 */
package com.hq.bpmn.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import net.sf.json.JSONObject;

import org.activiti.engine.ProcessEngine;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;

public class ModelDeployTest extends WebTestBase {

    @Autowired
    private ProcessEngine processEngine;

    /**
     * Posts bpmnName with the fixed userId "nobody" and parses the raw response body as JSON.
     */
    private JSONObject deploy(String bpmnName) throws Exception {
        return JSONObject.fromObject(mvc.perform(post("/hqbpmn/process/deploy").param("bpmnName", bpmnName)
                .param("userId", "nobody")).andReturn().getResponse().getContentAsString());
    }

    /**
     * Counts every version of key hqDefaultProcess; each accepted deploy adds one more.
     */
    private long definitions() {
        return processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("hqDefaultProcess").count();
    }

    @Test
    public void deployPutsTheClasspathProcessIntoTheEngine() throws Exception {
        long before = definitions();

        JSONObject pr = deploy("hqDefaultProcess");

        assertTrue(pr.getBoolean("success"));
        assertEquals("发布成功!", pr.getString("message"));
        assertEquals(before + 1, definitions());
    }

    @Test
    public void deployRefusesANameLeavingTheFolder() throws Exception {
        long before = definitions();

        JSONObject pr = deploy("../defbpmn/hqDefaultProcess");

        assertFalse(pr.getBoolean("success"));
        assertEquals("发布失败: 流程文件名称无效!", pr.getString("message"));
        assertEquals(before, definitions());
    }
}
