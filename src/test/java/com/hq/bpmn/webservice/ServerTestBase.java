/*
 * Starts the web application in embedded Jetty and shares its base URL, Spring context and a
 * JdbcTemplate through static fields. @BeforeClass runs once per test class, but the null check on
 * context means later classes reuse the first server and its database.
 */
package com.hq.bpmn.webservice;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 在本机空闲端口上启动整个程序（web.xml），供经由真实HTTP的Web服务测试使用；进程内只启动一次
 */
public abstract class ServerTestBase {

    protected static String base;

    protected static WebApplicationContext context;

    protected static JdbcTemplate jdbc;

    @BeforeClass
    public static void startServer() throws Exception {
        // Later test classes return here and share the first server and its data.
        if (context != null) {
            return;
        }
        int port;
        // Port 0 has the system pick a free port; the socket is closed at once so Jetty can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port + "/hqbpmn";
        // Set before server.start(), so the property is already present while the webapp starts.
        System.setProperty("ws.base", base + "/webservice");
        Server server = new Server(new InetSocketAddress("localhost", port));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/hqbpmn");
        // Gives the webapp the test class loader, so it uses the test classpath's classes.
        webapp.setClassLoader(ServerTestBase.class.getClassLoader());
        server.setHandler(webapp);
        server.start();
        // Throws IllegalStateException if the webapp started without a root Spring context.
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
        // Uses the application's own dataSource bean, so tests read the same tables the server
        // writes.
        jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
    }
}
