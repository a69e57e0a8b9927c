package com.talrarex.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Scanner;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/** Data of the P0050 tests: card index rows and users holding a role; a form POST over HTTP. */
public final class P0050Data {

    private P0050Data() {
    }

    /** A user (login) holding the role roleId through a position of their own. */
    public static void userWithRole(String login, String roleId) throws Exception {
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM pm_positions WHERE user_id IN (SELECT oid FROM usertable WHERE userid = '"
                    + login + "')");
            s.executeUpdate("DELETE FROM usertable WHERE userid = '" + login + "'");
            s.executeUpdate("INSERT INTO usertable (userid, passwd, active) VALUES ('" + login + "', 'x', true)");
            s.executeUpdate("INSERT INTO pm_positions (name, user_id) SELECT userid, oid FROM usertable WHERE userid = '"
                    + login + "'");
            s.executeUpdate("INSERT INTO pm_roles (roleid) VALUES ('" + roleId + "')");
            s.executeUpdate("INSERT INTO pm_position_roles (position_id, role_id) SELECT p.id, "
                    + "(SELECT max(id) FROM pm_roles) FROM pm_positions p WHERE p.name = '" + login + "'");
        }
    }

    /** A card row of an index table (pm_idx_ko, pm_idx_d, ...): processid, then column and value pairs. */
    public static void card(String table, String processId, String... columnsAndValues) throws Exception {
        StringBuilder columns = new StringBuilder("processid");
        StringBuilder marks = new StringBuilder("?");
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.append(", ").append(columnsAndValues[i]);
            marks.append(", ?");
        }
        try (Connection c = TestApplication.db()) {
            c.createStatement().executeUpdate("DELETE FROM " + table + " WHERE processid = '" + processId + "'");
            PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
            ps.setString(1, processId);
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                ps.setString(i / 2 + 2, columnsAndValues[i + 1]);
            }
            ps.executeUpdate();
        }
    }

    public static String post(String path, String body) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** Creates and starts a process of the P0050 package (millano) as admin with the variables; its id. */
    public static String process(String processDefId, Map<String, Object> variables) {
        return process("millano", processDefId, variables);
    }

    /**
     * Creates and starts a process of the package as admin with the variables; its id. Its tool activities run in
     * the web application's naming context (as in a request), where java:comp/env/PlusWorkflowResource is bound.
     */
    public static String process(String packageId, String processDefId, Map<String, Object> variables) {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition(processDefId, "admin", "admin", packageId);
        definition.setVariables(variables);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(TestApplication.classLoader());
        try {
            return ServiceFactory.getProcessService().createProcess(definition);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** The id of the process's first open activity. */
    public static String openActivity(String processId) {
        return FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
    }

    /** The document class of that name, made (in a folder under target/) when missing. */
    public static synchronized DocumentClass documentClass(String name) throws Exception {
        DocumentClassService service = ServiceFactory.getDocumentClassService();
        DocumentClass dc = service.getDocumentClass(name);
        if (dc == null) {
            File folder = Files.createTempDirectory(new File("target").toPath(), "p0050").toFile();
            long directoryId;
            try (Connection c = TestApplication.db(); PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO pm_directories (name, path) VALUES ('P0050', ?) RETURNING id")) {
                ps.setString(1, folder.getPath());
                ResultSet r = ps.executeQuery();
                r.next();
                directoryId = r.getLong(1);
            }
            dc = new DocumentClass();
            dc.setName(name);
            dc.setDirectory(ServiceFactory.getArchiveStorageService().getDirectory(directoryId));
            dc.setCipherAlgorithm("");
            dc.setKeyLength(0L);
            service.createDocumentClass(dc);
        }
        return dc;
    }

    /** A text document stored in the class. */
    public static WfDocument document(DocumentClass dc, String fileName, String content) {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(dc.getId());
        definition.setFileName(fileName);
        definition.setDescription(fileName);
        definition.setUserName("admin");
        definition.setInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return ServiceFactory.getDocumentService().addDocument(definition);
    }

    /** One value of a query's first row (null when there is no row). */
    public static String value(String sql) throws Exception {
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            ResultSet r = s.executeQuery(sql);
            return r.next() ? r.getString(1) : null;
        }
    }

    /** Copies a package of src/test/resources/xpdl into the engine's XPDL repository; the file there. */
    public static File installPackage(String fileName) throws Exception {
        File packageFile = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, fileName);
        Files.copy(Paths.get("src/test/resources/xpdl", fileName), packageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return packageFile;
    }

    /** Sets the variables on the open activity and completes it, in a transaction of its own. */
    public static void complete(String processId, String activityId, Map<String, Object> variables) throws Exception {
        SharkTransaction st = Shark.getInstance().createTransaction();
        try {
            SharkClientFunctions.setActivityContextMap(st, processId, activityId, variables);
            SharkFunctions.getWfActivity(st, processId, activityId).complete(st);
            st.commit();
        } finally {
            SharkFunctions.ClearSharkTransaction(st);
        }
    }
}
