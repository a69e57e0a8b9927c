package com.talrarex.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

import com.valdador.pwfl.database.DBUtils;

/**
 * The one web application of a test run: started once from src/main/webapp with the real web.xml, on a
 * free local port, with the test class path's classes, so that tests see the application's state.
 */
public final class TestApplication {

    private static Server server;
    private static WebAppContext webApp;

    private TestApplication() {
    }

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
            // JNDI as under jetty:run: WEB-INF/jetty-env.xml binds java:comp/env/PlusWorkflowResource
            Configuration.ClassList.setServerDefault(server).addAfter(FragmentConfiguration.class.getName(),
                    EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
            webApp = new WebAppContext("src/main/webapp", "/");
            webApp.setParentLoaderPriority(true);
            webApp.setThrowUnavailableOnStartupException(true);
            // JSP views: the container initializer that the Jetty Maven plugin runs by annotation scanning
            webApp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
            server.setHandler(webApp);
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(TestApplication::stopQuietly));
        }
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void stopQuietly() {
        try {
            stop();
        } catch (Exception e) {
            // the JVM is ending
        }
    }

    /** The web application's class loader (its JNDI names, java:comp/env, belong to it). */
    public static ClassLoader classLoader() {
        return webApp.getClassLoader();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    public static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(url(path)).openConnection();
    }

    /** The session cookie that the login of the user opens (POST /UserAuthorizationServlet). */
    public static String login(String username, String password) throws Exception {
        HttpURLConnection connection = open("/UserAuthorizationServlet");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("login of " + username + ": " + connection.getResponseCode());
        }
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    public static Connection db() throws SQLException {
        return DBUtils.connectToDB();
    }

    /** The text of a PDF. */
    public static String pdfText(InputStream in) throws IOException {
        PDDocument pdf = PDDocument.load(in);
        try {
            return new PDFTextStripper().getText(pdf);
        } finally {
            pdf.close();
        }
    }
}
