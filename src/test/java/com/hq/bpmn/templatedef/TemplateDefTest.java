/*
 * Runs the template lifecycle end to end. A leave process is imported as a template, then queried,
 * exported and re-imported, and read back as BPMN 2.0 XML and as a PNG. It is also saved, deployed
 * to the Activiti engine, and started and completed, and is then used to check the refusals for
 * deleting deployed templates and categories. Each test gets its category ("C"+k) and process key
 * ("P"+k) from a nanoTime key through importLeave, so the tests share one database but not rows.
 * Endpoint results are cross-checked against ACT_HQ_TEM_DEF, the Activiti services and extension
 * tables such as ACT_HQ_TASK_EXTEND.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONObject;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.impl.util.io.InputStreamSource;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.junit.Test;


/**
 * 流程模板：导入、查询、导出、流程图、保存、部署、版本模式（版本状态的变更经Web服务通知业务系统，见 webservice.WebServiceTest）
 */
public class TemplateDefTest extends TemplateTestSupport {

    /**
     * Counts the templates in a category straight from the table, separately from the endpoints
     * under test.
     */
    private int count(String category) {
        return jdbc.queryForObject("select count(*) from ACT_HQ_TEM_DEF where CATEGORY = ?", Integer.class, category);
    }

    @Test
    public void importQueryExportAndSave() throws Exception {
        // cat is the category that importLeave gives the template.
        String k = "i" + System.nanoTime(), cat = "C" + k;
        String id = importLeave(k);
        assertEquals(1, count(cat));
        assertEquals(1, pr("getTempCountByCategory", "category", cat).getInt("result"));
        assertEquals(1, pr("findTemplateDefByCategory", "category", cat).getJSONArray("result").size());
        // deployState "0" matches the just-imported template, and the name fragment "请" matches
        // its name "请假".
        assertEquals(1, pr("findTemplateDefByQueryConditon", "category", cat, "deployState", "0", "name", "请")
                .getJSONArray("result").size());
        JSONObject def = pr("findTemplateDefById", "id", id).getJSONObject("result");
        assertEquals("请假", def.getString("name"));
        // contentBytesStr is the designer JSON, in which the countersign node has type
        // Countersign.
        String content = def.getString("contentBytesStr");
        assertTrue(content.contains("\"countersign1\":{\"type\":\"Countersign\""));

        // 导出的模板文件可以再导入
        String exported = call("exportTemplateDefById", "id", id).getContentAsString();
        // Re-importing the exported file into the same category adds a second template, so the
        // count rises to 2.
        assertTrue(upload("importTemplate", exported, "categoryValue", cat, "pdKey", "P" + k).getBoolean("success"));
        assertEquals(2, count(cat));

        // BPMN2.0 XML 按 schema 校验后能读回；流程图是 PNG
        String xml = call("exportBpmnXml", "id", id).getContentAsString();
        // The first boolean turns on schema validation in BpmnXMLConverter, so an export that
        // breaks the schema throws here.
        BpmnModel model = new BpmnXMLConverter().convertToBpmnModel(
                new InputStreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))), true, false, "UTF-8");
        assertEquals("P" + k, model.getMainProcess().getId());
        // The countersign node is exported as a multi-instance user task, that is, one with loop
        // characteristics.
        assertTrue(((UserTask) model.getMainProcess().getFlowElement("countersign1")).getLoopCharacteristics() != null);
        byte[] png = call("processPic", "id", id).getContentAsByteArray();
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, after the leading 0x89 byte.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        // 保存：内容和画布都未变时提示，改了名称后保存
        String[] canvas = { "canvasWidth", "1603", "canvasHeight", "822" };
        assertEquals("BPM_00073", pr("saveTemplateDef", "id", id, "contentBytes", content, canvas[0], canvas[1], canvas[2], canvas[3])
                .getString("code"));
        // Replacing 请假 with 休假 changes the content. The save then updates the same template id and
        // its NAME column.
        JSONObject saved = pr("saveTemplateDef", "id", id, "contentBytes", content.replace("请假", "休假"));
        assertEquals(id, saved.getString("result"));
        assertEquals("休假", jdbc.queryForObject("select NAME from ACT_HQ_TEM_DEF where ID = ?", String.class, id));

        // Deleting the original leaves only the re-imported copy in the category.
        assertTrue(pr("deleteTemplateDefById", "id", id).getBoolean("success"));
        assertEquals(1, count(cat));
    }

    @Test
    public void deployStartVersionsAndRefusals() throws Exception {
        String k = "d" + System.nanoTime(), cat = "C" + k;
        String id = importLeave(k);
        // Deployment writes DEPLOYMENT_ID into the template row, which is then used to find the
        // engine's process definition.
        assertTrue(pr("deployBpmnTempDefById", "id", id).getBoolean("success"));
        String deploymentId = jdbc.queryForObject("select DEPLOYMENT_ID from ACT_HQ_TEM_DEF where ID = ?", String.class, id);
        ProcessDefinition pd = engine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deploymentId).singleResult();
        // The deployed process definition carries the template's category.
        assertEquals(cat, pd.getCategory());
        // Node settings from the designer JSON are stored in extension tables, keyed by process
        // definition id: usertask1 in ACT_HQ_TASK_EXTEND and flow3 in ACT_HQ_SEQUENCE_EXTEND.
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from ACT_HQ_TASK_EXTEND where PROCESS_DEFINITION_ID = ?"
                + " and TASK_KEY = 'usertask1' and TO_BE_RECEIVED = 1 and CUSTOM_BUTTON = 'g_btn'", Integer.class, pd.getId()));
        assertEquals(1, (int) jdbc.queryForObject("select count(*) from ACT_HQ_SEQUENCE_EXTEND where PROCESS_DEFINITION_ID = ?"
                + " and SEQUENCE_KEY = 'flow3' and NEED_COMMENT = 1 and CONNECTION_END_EVENT = 1", Integer.class, pd.getId()));
        assertTrue(pr("getProcessIds").getJSONArray("result").toString().contains(pd.getId()));

        // newProcess 发起实例（发起人任务 startevent_userTask 交给发起人并完成）；会签节点没有运行时备好的
        // countersign1_countersignList 时按 countersignServiceImpl.setCollection 分给两人，同意后流程结束
        JSONObject started = pr("/newProcess", "userId", "g_u1", "ticketId", k, "bpmnType", cat);
        // The failure message shows the service's message if the start fails.
        assertTrue(started.getString("message"), started.getBoolean("success"));
        // The business key is the ticketId k, so exactly one open task is expected right after the
        // start.
        Task first = engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k).singleResult();
        // bpmnTransitionId picks the outgoing flow; completing with flow2 produces the countersign
        // tasks queried next.
        engine.getTaskService().complete(first.getId(), Collections.<String, Object>singletonMap("bpmnTransitionId", "flow2"));
        // Ordered by assignee, so g_u1 and g_u2 can be checked by position.
        List<Task> votes = engine.getTaskService().createTaskQuery().processInstanceBusinessKey(k).orderByTaskAssignee().asc().list();
        assertEquals("g_u1", votes.get(0).getAssignee());
        assertEquals("g_u2", votes.get(1).getAssignee());
        // Both votes take flow3, the flow stored with CONNECTION_END_EVENT = 1, and after that no
        // instance with key k remains.
        for (Task vote : votes) {
            engine.getTaskService().complete(vote.getId(), Collections.<String, Object>singletonMap("bpmnTransitionId", "flow3"));
        }
        assertNull(engine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(k).singleResult());

        // 已部署的模板另存为新模板
        String content = pr("findTemplateDefById", "id", id).getJSONObject("result").getString("contentBytesStr");
        // Saving a deployed template does not overwrite it: a different template id comes back
        // with the message "另存成功".
        JSONObject saveAs = pr("saveTemplateDef", "id", id, "contentBytes", content);
        assertEquals("另存成功", saveAs.getString("message"));
        assertNotEquals(id, saveAs.getString("result"));

        // batchType "0" in the request results in BATCH_TYPE_ "1" on the deployed definition.
        assertTrue(pr("changeVersionMode", "category", cat, "batchType", "0").getBoolean("success"));
        assertEquals("1", jdbc.queryForObject("select BATCH_TYPE_ from ACT_RE_PROCDEF where ID_ = ?", String.class, pd.getId()));

        // Once deployed, the template and its category can no longer be deleted (codes BPM_00088
        // and BPM_00097).
        assertEquals("BPM_00088", pr("deleteTemplateDefById", "id", id).getString("code"));
        assertEquals("BPM_00097", pr("deleteCategoryValidateByCategory", "category", cat).getString("code"));
    }

    @Test
    public void deployRefusesTemplateThatFailsTheCheck() throws Exception {
        String k = "v" + System.nanoTime();
        String id = importLeave(k);
        String content = pr("findTemplateDefById", "id", id).getJSONObject("result").getString("contentBytesStr");
        // Clearing candidateGroups on a node makes the deploy check fail.
        pr("saveTemplateDef", "id", id, "contentBytes", content.replace("\"candidateGroups\":\"g_dept\"", "\"candidateGroups\":\"\""));
        JSONObject r = pr("deployBpmnTempDefById", "id", id);
        assertFalse(r.getBoolean("success"));
        assertEquals("BPM_00054", r.getString("code"));
        // A refused deploy leaves DEPLOYMENT_ID null.
        assertNull(jdbc.queryForObject("select DEPLOYMENT_ID from ACT_HQ_TEM_DEF where ID = ?", String.class, id));
    }

    @Test
    public void initTemDefDeploysAndDeletes() throws Exception {
        String k = "n" + System.nanoTime();
        // Two templates, in categories "C"+k and "C"+k+"d"; one is deployed and the other deleted
        // through the initTemDef endpoints.
        String deployed = importLeave(k), deleted = importLeave(k + "d");
        assertTrue(pr("/hqbpmn/initTemDef/deployBpmnTempDefById", "id", deployed).getBoolean("success"));
        // The deployment is checked through the process key "P"+k in the engine.
        assertEquals(1, engine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("P" + k).count());
        assertTrue(pr("/hqbpmn/initTemDef/deleteDeployBpmnTempDefById", "id", deleted).getBoolean("success"));
        // Deleting through initTemDef removes the template row from its category.
        assertEquals(0, count("C" + k + "d"));
    }

    @Test
    public void lookupsForTheDesigner() throws Exception {
        String k = "l" + System.nanoTime();
        // With lineSize 3, references (1) to (3) are valid; (4) is out of range, and an unbalanced
        // parenthesis also fails.
        assertTrue(pr("validateExpression", "processorExpression", "(1) and ((2) or (3))", "lineSize", "3").getBoolean("success"));
        assertFalse(pr("validateExpression", "processorExpression", "(1) and (4)", "lineSize", "3").getBoolean("success"));
        assertFalse(pr("validateExpression", "processorExpression", "(1) and ((2)", "lineSize", "3").getBoolean("success"));

        jdbc.update("insert into ACT_HQ_CUSTOM_BUTTON (ID, BUTTON_KEY, BUTTON_NAME, BUTTON_TYPE) values (?, ?, '催办', 3)", k, k);
        // buttonType is sent as a JSON array string; the inserted button of type 3 is listed with
        // its BUTTON_KEY as codeKey.
        assertTrue(pr("getCustomButton", "buttonType", "[\"3\"]").getJSONArray("result").toString().contains("\"codeKey\":\"" + k + "\""));

        jdbc.update("insert into ACT_HQ_CODE (ID, CODE_KEY, CODE_TYPE, CODE_NAME) values (?, 'a', ?, '甲')", k, k);
        assertEquals("甲", pr("findBpmnCodeByType", "codeType", k).getJSONArray("result").getJSONObject(0).getString("codeName"));
        // An unknown code type returns code BPM_00047 rather than an empty list.
        assertEquals("BPM_00047", pr("findBpmnCodeByType", "codeType", k + "x").getString("code"));

        jdbc.update("insert into ACT_HQ_VARIABLE (ID, PRO_DEF_ID, NAME) values (?, ?, 'days')", k, k);
        // processIdStr is matched against PRO_DEF_ID of the inserted variable row.
        assertEquals("days", pr("findBpmnVariable", "processIdStr", k).getJSONArray("result").getJSONObject(0).getString("name"));
    }
}
