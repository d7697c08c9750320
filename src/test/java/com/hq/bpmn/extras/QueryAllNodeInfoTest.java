/*
 * Deploys the template that importLeave returns under a fresh key. It then checks that
 * queryAllNodeInfo for category "C"+k returns three user tasks in layer order from the start node:
 * the starter task, then usertask1 with toBeReceived set in its task extension, then countersign1.
 */
package com.hq.bpmn.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;

import org.junit.Test;

import com.hq.bpmn.templatedef.TemplateTestSupport;

/**
 * procInst/queryAllNodeInfo：部署的流程种类从开始节点起逐层的用户任务（含发起人任务）及其任务扩展
 */
public class QueryAllNodeInfoTest extends TemplateTestSupport {

    @Test
    public void nodesOfTheDeployedTemplateInLayerOrder() throws Exception {
        String k = "n" + System.nanoTime();
        assertTrue(pr("deployBpmnTempDefById", "id", importLeave(k)).getBoolean("success"));
        // The reply's result is a JSON array read by position, so the order of the nodes is part
        // of what is checked.
        JSONArray nodes = pr("/hqbpmn/procInst/queryAllNodeInfo", "bpmnType", "C" + k).getJSONArray("result");
        assertEquals(3, nodes.size());
        assertEquals("startevent_userTask", nodes.getJSONObject(0).getString("key"));
        assertEquals("开始", nodes.getJSONObject(0).getString("name"));
        assertEquals("usertask1", nodes.getJSONObject(1).getString("key"));
        assertTrue(nodes.getJSONObject(1).getJSONObject("bpmnTaskExtend").getBoolean("toBeReceived"));
        assertEquals("countersign1", nodes.getJSONObject(2).getString("key"));
    }
}
