/*
 * Checks what deploying settings.bpmn20.xml writes: a line handler limiting who may take flow2,
 * and a task button backed by a custom button. It also checks that deleting the deployment removes
 * these rows and frees the button. addButton creates the custom button the template refers to by
 * its k_btn key. rows counts the definition's rows in five settings tables, and ids flattens
 * getProcess options into one string.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.unify.service.BpmnService;

/**
 * 部署写入的连线处理人与环节按钮（settings.bpmn20.xml），以及删除部署时删去部署写入的各项；按钮处理人、权限、参数池见
 * StartOptionsCompleteTest
 */
public class DeployedSettingsTest extends UnifyTestSupport {

    private static final String BUTTON = "/hqbpmn/templateCustomButton/";

    @Autowired
    private BpmnService bpmnService;

    private String addButton(String k) throws Exception {
        assertTrue(pr(BUTTON + "addBpmnTempCustomButton", "buttonName", k + "按钮", "buttonKey", k + "_btn", "buttonType", "1",
                "buttonOrder", "1", "jsFunction", "f()", "deptId", k).getBoolean("success"));
        // queryForObject needs exactly one button with this key, which the nanoTime-based key
        // gives. The returned ID is what the delete calls use later.
        return jdbc.queryForObject("select ID from ACT_HQ_CUSTOM_BUTTON where BUTTON_KEY = ?", String.class, k + "_btn");
    }

    /** 流程定义在按钮、参数池、表权限、字段权限、连线处理人各表的行数 */
    private String rows(String pd) {
        List<Integer> rows = new ArrayList<Integer>();
        for (String table : new String[] { "ACT_HQ_TASK_BUTTON where PROCESS_DEFINITION_ID", "ACT_HQ_VARIABLE where PRO_DEF_ID",
                "ACT_HQ_TABLE_PRIVILEGE where PRO_DEF_ID", "ACT_HQ_FIELD_PRIVILEGE where PRO_DEF_ID",
                "ACT_HQ_SEQUENCE_IDENTITYLINK where PROCESS_DEFINITION_ID" }) {
            // Each array entry ends with its column name, so appending " = ?" completes the where
            // clause. The result reads like "[1, 1, 1, 1, 1]".
            rows.add(jdbc.queryForObject("select count(*) from " + table + " = ?", Integer.class, pd));
        }
        return rows.toString();
    }

    private String ids(JSONArray options) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            ids.append(options.getJSONObject(i).getString("id")).append(' ');
        }
        // trim drops the trailing space; an empty option array gives "".
        return ids.toString().trim();
    }

    @Test
    public void onlyTheHandlersOfALineMayTakeIt() throws Exception {
        String k = "ds" + System.nanoTime(), cat = "C" + k;
        addButton(k);
        start("settings.bpmn20.xml", k, "starter", "u1", "u2");

        // 连线 flow2 的处理人只有 u1；环节按钮对两位候选人都有，名称取自定义按钮
        JSONArray options = pr(PI + "getProcess", "userId", k + "_u1", "ticketId", k, "bpmnType", cat).getJSONArray("result");
        // u1 may take flow2 and sees the button too. u2 gets only the button, because flow2's
        // handler is u1 alone.
        assertEquals("flow2 " + k + "_btn", ids(options));
        // The second option is the task button, and its name comes from the custom button's
        // buttonName.
        assertEquals(k + "按钮", options.getJSONObject(1).getString("name"));
        assertEquals(k + "_btn", ids(pr(PI + "getProcess", "userId", k + "_u2", "ticketId", k, "bpmnType", cat)
                .getJSONArray("result")));
    }

    @Test
    public void aButtonOfADeployedTaskStaysUntilTheDeploymentIsDeleted() throws Exception {
        String k = "dd" + System.nanoTime();
        String buttonId = addButton(k);
        String templateId = upload("importTemplateXml", bpmnXml("settings.bpmn20.xml", k), "appId", "tApp").getString("result");
        // The template is imported and deployed directly rather than through start.
        // deployBpmnTempDefById returns the new process definition id used by rows.
        String pd = pr("deployBpmnTempDefById", "id", templateId).getString("result");
        assertEquals("[1, 1, 1, 1, 1]", rows(pd));

        String[] delete = { "id", buttonId, "deptId", k, "buttonKey", k + "_btn" };
        // While a deployed definition uses the button, the delete is refused with this message.
        assertEquals("不能删除", pr(BUTTON + "deleteTempCustomButtonById", delete).getString("message"));

        assertTrue(bpmnService.deleteTemplateDefByCategory("C" + k).isSuccess());
        // Deleting the category's templates clears all five settings tables for the definition,
        // after which the button can be deleted.
        assertEquals("[0, 0, 0, 0, 0]", rows(pd));
        assertTrue(pr(BUTTON + "deleteTempCustomButtonById", delete).getBoolean("success"));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from ACT_HQ_CUSTOM_BUTTON where ID = ?", Integer.class, buttonId));
    }
}
