/*
 * Request helpers shared by the template tests. upload builds a multipart request by hand.
 * leaveXml loads the leave BPMN resource and renames its category and process key after a per-test
 * key. importLeave sends that XML to importTemplateXml and returns the new template id. Subclasses
 * call importLeave(k) to get a template whose category and process key are unique to k.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import net.sf.json.JSONObject;

import org.activiti.engine.ProcessEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.hq.bpmn.WebTestBase;

/**
 * 模板测试的请求助手：模板由 importTemplateXml 导入 src/test/resources/bpmn/leave.bpmn20.xml
 * （分类 G_LEAVE、流程 gLeave 按测试改名）
 */
public abstract class TemplateTestSupport extends WebTestBase {

    /**
     * Activiti engine, used by subclasses to check users, deployments and tasks directly.
     */
    @Autowired
    protected ProcessEngine engine;

    @Override
    protected String urlPrefix() {
        return "/hqbpmn/templateDef/";
    }

    /** 以 multipart 上传 contentXML，经 CommonsMultipartResolver 解析（控制器要 CommonsMultipartFile） */
    protected JSONObject upload(String url, String xml, String... params) throws Exception {
        // The multipart body is written as raw text: one file part named contentXML holding the
        // XML, then the closing boundary.
        String boundary = "gTestBoundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"contentXML\"; filename=\"t.xml\"\r\n"
                + "Content-Type: text/xml\r\n\r\n" + xml + "\r\n--" + boundary + "--\r\n";
        // The path is fixed to templateDef, not taken from urlPrefix.
        MockHttpServletRequestBuilder req = post("/hqbpmn/templateDef/" + url)
                .contentType("multipart/form-data; boundary=" + boundary).content(body.getBytes(StandardCharsets.UTF_8));
        // Extra params are name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        return JSONObject.fromObject(mvc.perform(req).andReturn().getResponse().getContentAsString());
    }

    /** 测试流程的 BPMN：分类为 "C"+k，流程 key 为 "P"+k */
    protected String leaveXml(String k) {
        // The \A delimiter makes next() return the whole resource as one string.
        Scanner s = new Scanner(getClass().getResourceAsStream("/bpmn/leave.bpmn20.xml"), "UTF-8").useDelimiter("\\A");
        // Every occurrence is replaced. For example, k = "i123" gives category "Ci123" and process
        // key "Pi123".
        return s.next().replace("G_LEAVE", "C" + k).replace("gLeave", "P" + k);
    }

    /** 导入测试流程为模板，返回模板id */
    protected String importLeave(String k) throws Exception {
        // appId "gApp" is sent as a plain request parameter next to the file part.
        JSONObject r = upload("importTemplateXml", leaveXml(k), "appId", "gApp");
        assertTrue(r.getBoolean("success"));
        return r.getString("result");
    }
}
