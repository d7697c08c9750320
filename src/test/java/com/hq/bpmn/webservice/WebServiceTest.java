/*
 * Tests template version changes, the common bpmn web service and the init and log-sync endpoints
 * over real HTTP against ServerTestBase's server. Each test saves templates from leave.bpmn20.xml
 * with category and process key renamed after a fresh key, so repeated runs don't clash. Results
 * are checked with SQL on the main database and through the H2 DAO's template list.
 */
package com.hq.bpmn.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import net.sf.json.JSONObject;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.util.io.InputStreamSource;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.Test;

import com.hq.bpmn.bpmnanalysis.bean.PiAndTaskListDomain;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.h2.dao.BpmnTemplateDefDaoH2;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;
import com.hq.bpmn.webservice.servicews.IBpmnCommonServiceWs;

/**
 * 工作流服务端与业务系统端之间经真实HTTP的Web服务交换
 */
public class WebServiceTest extends ServerTestBase {

    private JSONObject get(String path) throws Exception {
        // The \A delimiter makes the whole response one token, parsed below as a JSON object.
        Scanner s = new Scanner(new URL(base + path).openStream(), "UTF-8").useDelimiter("\\A");
        return JSONObject.fromObject(s.next());
    }

    /** 以应用 appId 保存一个模板（leave 流程，分类 C+k），deploy 为真时再部署；返回模板id */
    private String template(String k, String appId, boolean deploy) throws Exception {
        Scanner s = new Scanner(getClass().getResourceAsStream("/bpmn/leave.bpmn20.xml"), "UTF-8").useDelimiter("\\A");
        // Category G_LEAVE becomes "C" + k and process key gLeave becomes "P" + k; later code
        // looks up the definition by "P" + k.
        String xml = s.next().replace("G_LEAVE", "C" + k).replace("gLeave", "P" + k);
        BpmnTemplateDefService service = context.getBean(BpmnTemplateDefService.class);
        // Parses the XML into a BpmnModel, then turns it into the string form that saveTemplateDef
        // stores.
        String content = service.transformTemplateDefBpmnModelToStr(new BpmnXMLConverter().convertToBpmnModel(
                new InputStreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))), false, false, "UTF-8"));
        // A null id saves a new template, and getResult() gives its id.
        String id = service.saveTemplateDef(null, content, null, "1603", "822", appId).getResult();
        if (deploy) {
            assertTrue(service.deployProcessModel(id, "").isSuccess());
        }
        return id;
    }

    private List<BpmnTemplateDef> h2Copy() {
        return context.getBean(BpmnTemplateDefDaoH2.class).selectTemplateDef();
    }

    private int rows(String table, String appId) {
        // The table name is joined into the SQL; callers pass only fixed table names.
        return jdbc.queryForObject("select count(*) from " + table + " where APP_ID_ = ?", Integer.class, appId);
    }

    @Test
    public void versionChangeReachesTheBusinessSystemWhichLoadsItsTemplates() throws Exception {
        String k = "v" + System.nanoTime(), app = "app" + k;
        String id = template(k, app, true);
        // A second template of the same application that is saved but not deployed.
        String undeployed = template(k + "u", app, false);

        assertTrue(get("/templateDef/modifyVersionStateById?id=" + id + "&versionState=1&appId=" + app).getBoolean("success"));
        assertEquals(1, (int) jdbc.queryForObject("select VERSION_STATE_ from ACT_HQ_TEM_DEF where ID = ?", Integer.class, id));
        // The H2 list must hold exactly this application's two templates, with state 1 only on the
        // one just changed.
        List<BpmnTemplateDef> copy = h2Copy();
        assertEquals(2, copy.size());
        for (BpmnTemplateDef def : copy) {
            assertEquals(app, def.getAppId());
            assertEquals(def.getId().equals(id) ? 1 : 0, def.getVersionState());
        }

        // State 2 is refused with code BPM_00095.
        assertEquals("BPM_00095", get("/templateDef/modifyVersionStateById?id=" + id + "&versionState=2&appId=" + app).getString("code"));
        // An undeployed template cannot be set to state 1; the answer is code BPM_00094.
        assertEquals("BPM_00094", get("/templateDef/modifyVersionStateById?id=" + undeployed + "&versionState=1&appId=" + app).getString("code"));
    }

    @Test
    public void workflowServiceOperations() throws Exception {
        String k = "w" + System.nanoTime(), app = "app" + k;
        String id = template(k, app, true);
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(IBpmnCommonServiceWs.class);
        factory.setAddress(base + "/webservice/common/service/bpmn");
        // CXF client proxy for the bpmn web service at its HTTP address.
        IBpmnCommonServiceWs ws = (IBpmnCommonServiceWs) factory.create();

        List<BpmnTemplateDef> defs = ws.initBpmnTemplateDef(app);
        assertEquals(1, defs.size());
        assertEquals(id, defs.get(0).getId());
        // Content bytes are decoded as GBK and must contain a "nodes" key.
        assertTrue(new String(defs.get(0).getContentBytes(), "GBK").contains("\"nodes\""));
        defs.get(0).setName("改名" + k);
        // The renamed template sent back must update NAME in the main table.
        assertTrue(ws.synChroData(defs));
        assertEquals("改名" + k, jdbc.queryForObject("select NAME from ACT_HQ_TEM_DEF where ID = ?", String.class, id));
        // An unknown user gives null.
        assertNull(ws.userId("u" + k));

        // 全量同步先删去该应用原有的行
        PipddeplyAnalyDomain pi = new PipddeplyAnalyDomain();
        pi.setProcInstId("pi" + k);
        pi.setAppId(app);
        assertTrue(ws.synLogData(Arrays.asList(pi)));
        // The same list sent twice still leaves one row, which shows the earlier rows are removed
        // first.
        assertTrue(ws.synLogData(Arrays.asList(pi)));
        assertEquals(1, rows("ACT_HQ_PIPDDEPLYANALY", app));
        TaskAnalysisDomain task = new TaskAnalysisDomain();
        task.setProcinstId("pi" + k);
        task.setActId("usertask1");
        task.setAppId(app);
        assertTrue(ws.synLogTaskData(Arrays.asList(task)));
        assertTrue(ws.synLogTaskData(Arrays.asList(task)));
        assertEquals(1, rows("ACT_HQ_TASKANALY", app));

        // 定时增量：新任务补上部署id和节点名称；结束的实例改状态
        String procDefId = context.getBean(ProcessEngine.class).getRepositoryService().createProcessDefinitionQuery()
                .processDefinitionKey("P" + k).singleResult().getId();
        PiAndTaskListDomain increase = new PiAndTaskListDomain();
        task.setProcdefId(procDefId);
        task.setStartTime(new Date(0));
        // End minus start is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, the DURATION_ checked
        // below; the long literal keeps it above int range.
        task.setEndTime(new Date(30L * 24 * 3600 * 1000));
        increase.setInsertTaskData(new ArrayList<TaskAnalysisDomain>(Arrays.asList(task)));
        increase.setUpdatePiData(new ArrayList<PipddeplyAnalyDomain>(Arrays.asList(pi)));
        assertTrue(ws.timingSynLog(increase));
        // The node name for usertask1 is filled in from the deployed definition.
        assertEquals("审批", jdbc.queryForObject("select max(ACT_NAME_) from ACT_HQ_TASKANALY where APP_ID_ = ?", String.class, app));
        assertEquals(30L * 24 * 3600 * 1000, (long) jdbc.queryForObject("select max(DURATION_) from ACT_HQ_TASKANALY where APP_ID_ = ?", Long.class, app));
        // Sending the instance in updatePiData sets its status to "1".
        assertEquals("1", jdbc.queryForObject("select PROC_INST_STATUS_ from ACT_HQ_PIPDDEPLYANALY where APP_ID_ = ?", String.class, app));
    }

    @Test
    public void initTemDefAndLogDataSynchOverHttp() throws Exception {
        String k = "i" + System.nanoTime(), app = "app" + k;
        String id = template(k, app, true);
        // Init must copy this application's template into the H2 list.
        assertTrue(get("/initTemDef/initTemDefByAppId?appId=" + app).getBoolean("success"));
        assertEquals(id, h2Copy().get(0).getId());

        // A running instance with business key k gives the log sync rows to copy.
        context.getBean(ProcessEngine.class).getRuntimeService().startProcessInstanceByKey("P" + k, k);
        assertTrue(get("/initTemDef/logDataSynch?appId=" + app).getBoolean("success"));
        assertTrue(rows("ACT_HQ_PIPDDEPLYANALY", app) > 0);
        assertTrue(rows("ACT_HQ_TASKANALY", app) > 0);
    }
}
