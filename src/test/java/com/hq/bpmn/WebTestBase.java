/*
 * Base class for web tests that loads the application's own Spring contexts and exposes a MockMvc
 * and a JdbcTemplate to subclasses. Before each test it rebuilds both from the injected web
 * context and data source. Subclasses seed or inspect tables through jdbc and then drive
 * controllers through call or pr. Relative URLs are resolved against urlPrefix, which subclasses
 * may override.
 */
package com.hq.bpmn;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import javax.sql.DataSource;

/**
 * 与程序相同的根上下文和MVC上下文（测试属性指向内存库）
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
        // The root context comes from spring-context.xml and the MVC context is its child, so
        // controllers can see the root's services and data source.
        @ContextConfiguration(name = "root", locations = "classpath:spring/spring-context.xml"),
        @ContextConfiguration(name = "mvc", locations = "classpath:spring/spring-mvc.xml")})
public abstract class WebTestBase {

    @Autowired
    protected WebApplicationContext wac;

    // Picks the bean named dataSource, so rows written through jdbc go to the same database the
    // services read.
    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;

    protected MockMvc mvc;

    protected JdbcTemplate jdbc;

    // Runs before every test, so each test gets a fresh MockMvc but still shares the one database.
    @Before
    public void setUpMvc() {
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
        jdbc = new JdbcTemplate(dataSource);
    }

    /** 本类请求的 URL 前缀；url 以 / 开头时原样使用 */
    protected String urlPrefix() {
        return "/hqbpmn/";
    }

    /** 以 POST 和参数（名、值成对）调用 */
    protected MockHttpServletResponse call(String url, String... params) throws Exception {
        // A URL without a leading slash gets the prefix: call("x") posts to /hqbpmn/x, or to
        // /hqbpmn/bpmnDelegate/x in a subclass that overrides urlPrefix.
        MockHttpServletRequestBuilder req = post(url.startsWith("/") ? url : urlPrefix() + url);
        // Params are read as name, value pairs; an odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        return mvc.perform(req).andReturn().getResponse();
    }

    /** 调用并解析返回的 ProcessResult */
    protected JSONObject pr(String url, String... params) throws Exception {
        // The response body must be a JSON object; any other body makes JSONObject.fromObject
        // throw.
        return JSONObject.fromObject(call(url, params).getContentAsString());
    }
}
