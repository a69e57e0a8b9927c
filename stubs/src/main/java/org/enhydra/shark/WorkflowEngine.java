/*
 * Stand-in for the process execution of the Enhydra Shark workflow engine (the engine is not served): what its
 * client objects (WfProcess, WfActivity, SharkConnection, ...) do, over the engine's tables in the project's
 * database (processes, activities, processdata, activitydata, assignmentstable), in the caller's SharkTransaction.
 *
 * - A process is created from the newest version of an XPDL package in the repository: a process row
 *   (id <oid>_<package>_<process definition>, state open.not_running.not_started) and one processdata row per
 *   variable (the package's and the process's data fields, with their initial values).
 * - Starting it opens its start activities (those no transition leads to).
 * - An opened activity (id <oid>_<process id>_<activity definition>) gets a copy of the process variables in
 *   activitydata. A route or block activity completes at once (a subflow is not run: it completes at once too);
 *   a tool activity runs its tools, then completes; any other activity is assigned to the users that the
 *   configured AssignmentManager (engine setting AssignmentManagerClassName; asked with the transaction bound to
 *   the thread) gives (to the process's requester when none is configured): rows of assignmentstable.
 * - Completing an activity writes the variables set on it (activitydata rows marked as result) to the process,
 *   removes its assignments and opens the targets of its plain (unconditioned) transitions that are not open
 *   already. The process completes when no activity of it is open.
 * - A tool runs the static execute(AppParameter...) of the class that its application names (extended
 *   attribute AppName, else the application's id): one AppParameter per actual parameter, holding the variable's
 *   value, or, for the actual parameters transaction, processId and activityId (also s_processid, s_activityid),
 *   the transaction, the process id or the activity id, or a quoted literal's text. Values of OUT and INOUT
 *   parameters (the application's formal parameter modes) are written back to the variables. While the tool
 *   runs, the transaction is bound to the thread (SharkTransactionManager), so that the services it calls work
 *   in it.
 *
 * Variable values: Boolean, Long (also Integer), String, Double and Date (as milliseconds) are kept in the column
 * of their type (variabletype 0, 1, 2, 3, 4); a String given for an INTEGER, FLOAT or BOOLEAN data field is
 * converted to that type.
 */
package org.enhydra.shark;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Tool;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

import com.valdador.pwfl.transaction.SharkTransactionManager;

/**
 * A stub that drives processes with static methods over the engine's tables through the connection
 * of the caller's transaction. Public methods look rows up by their string id through processRow
 * and activityRow. The XPDL package is read again from the repository and parsed each time a
 * definition is needed. openActivity and completeActivity call each other, so one call can run a
 * whole chain of automatic activities before it returns. completeProcessWhenDone then closes a
 * running process once none of its activities is open. Failures other than BaseException are
 * wrapped in a BaseException that names the process or activity.
 */
public final class WorkflowEngine {

    public static final long OPEN_RUNNING = 1000001;
    public static final long OPEN_NOT_STARTED = 1000003;
    public static final long OPEN_SUSPENDED = 1000005;
    public static final long CLOSED_COMPLETED = 1000007;

    private static final String ENGINE_NAME = "Shark";

    private static AssignmentManager assignmentManager;
    private static Properties assignmentManagerSettings;

    private WorkflowEngine() {
    }

    // ---------------------------------------------------------------- packages

    /** The newest version ("1", "2", ...) of a package in the repository, or null when it is missing. */
    public static String getNewestVersion(String packageId) throws Exception {
        List<String> versions = repository().getXPDLVersions(new RepositoryTransaction(), packageId);
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    /** A package version read from the repository (the newest when version is null), or null when missing. */
    public static Package getPackage(String packageId, String version) throws Exception {
        if (version == null) {
            version = getNewestVersion(packageId);
            if (version == null) {
                return null;
            }
        }
        byte[] xpdl = repository().getXPDL(new RepositoryTransaction(), packageId, version);
        return new XMLInterfaceForJDK13().openPackageFromStream(xpdl, true);
    }

    private static RepositoryPersistenceManager repository() {
        return SharkEngineManager.getInstance().getRepositoryPersistenceManager();
    }

    // ---------------------------------------------------------------- users

    public static boolean validateUser(String userId, String password) {
        return Shark.getInstance().validateUser(userId, password);
    }

    // ---------------------------------------------------------------- processes

    /** Creates a process (not started) of the newest version of the package; returns its id. */
    public static String createProcess(SharkTransaction t, String packageId, String processDefinitionId,
            String requester) throws BaseException {
        try {
            String version = getNewestVersion(packageId);
            Package pkg = version != null ? getPackage(packageId, version) : null;
            WorkflowProcess wp = pkg != null ? pkg.getWorkflowProcess(processDefinitionId) : null;
            if (wp == null) {
                throw new BaseException("No process definition " + processDefinitionId + " in package " + packageId);
            }
            Connection c = t.getConnection();
            long definitionOid = processDefinitionOid(c, packageId, processDefinitionId, version, wp.getName());
            long oid = nextOid(c, "processes");
            String processId = oid + "_" + packageId + "_" + processDefinitionId;
            long now = System.currentTimeMillis();
            try (PreparedStatement s = c.prepareStatement("INSERT INTO processes (oid, id, processdefinition, "
                    + "pdefname, resourcerequesterid, state, name, created, laststatetime) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                s.setLong(1, oid);
                s.setString(2, processId);
                s.setLong(3, definitionOid);
                s.setString(4, packageId + "#" + version + "#" + processDefinitionId);
                s.setString(5, requester);
                s.setLong(6, OPEN_NOT_STARTED);
                s.setString(7, wp.getName());
                s.setLong(8, now);
                s.setLong(9, now);
                s.executeUpdate();
            }
            Map<String, Object> variables = new LinkedHashMap<String, Object>();
            for (Object field : wp.getAllVariables().values()) {
                DataField dataField = (DataField) field;
                variables.put(dataField.getId(), convert(dataField.getInitialValue(), dataField));
            }
            writeVariables(c, "processdata", "process", oid, variables, wp, null);
            return processId;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot create process " + processDefinitionId + " of package " + packageId, e);
        }
    }

    /** Starts a created process: it runs and its start activities open. */
    public static void startProcess(SharkTransaction t, String processId) throws BaseException {
        try {
            Connection c = t.getConnection();
            ProcessRow process = processRow(c, processId);
            if (process.state != OPEN_NOT_STARTED) {
                throw new BaseException("Process " + processId + " cannot be started");
            }
            long now = System.currentTimeMillis();
            try (PreparedStatement s = c.prepareStatement(
                    "UPDATE processes SET state = ?, started = ?, laststatetime = ? WHERE oid = ?")) {
                s.setLong(1, OPEN_RUNNING);
                s.setLong(2, now);
                s.setLong(3, now);
                s.setLong(4, process.oid);
                s.executeUpdate();
            }
            WorkflowProcess wp = process.definition();
            for (Activity activity : wp.getActivities().toElements()) {
                boolean target = false;
                for (Transition transition : wp.getTransitions()) {
                    target |= transition.getTo().equals(activity.getId());
                }
                if (!target) {
                    openActivity(t, process, activity);
                }
            }
            completeProcessWhenDone(c, process);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot start process " + processId, e);
        }
    }

    public static String getProcessDefinitionId(SharkTransaction t, String processId) throws BaseException {
        try {
            return processRow(t.getConnection(), processId).processDefinitionId;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read process " + processId, e);
        }
    }

    /** <package id>#<package version>#<process definition id> of the process (the version it was created from). */
    public static String getProcessMgrName(SharkTransaction t, String processId) throws BaseException {
        try {
            ProcessRow process = processRow(t.getConnection(), processId);
            return process.packageId + "#" + process.version + "#" + process.processDefinitionId;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read process " + processId, e);
        }
    }

    public static Map<String, Object> getProcessContext(SharkTransaction t, String processId) throws BaseException {
        try {
            return readVariables(t.getConnection(), "processdata", "process", processRow(t.getConnection(), processId).oid);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read the variables of process " + processId, e);
        }
    }

    /** Writes the given variables of the process (the others keep their values). */
    public static void setProcessContext(SharkTransaction t, String processId, Map<String, ?> context)
            throws BaseException {
        try {
            ProcessRow process = processRow(t.getConnection(), processId);
            writeVariables(t.getConnection(), "processdata", "process", process.oid, context, process.definition(), null);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot write the variables of process " + processId, e);
        }
    }

    // ---------------------------------------------------------------- activities

    public static String getActivityDefinitionId(SharkTransaction t, String processId, String activityId)
            throws BaseException {
        try {
            ActivityRow activity = activityRow(t.getConnection(), activityId);
            if (processId != null && !processId.equals(activity.processId)) {
                throw new BaseException("Activity " + activityId + " is not of process " + processId);
            }
            return activity.activityDefinitionId;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read activity " + activityId, e);
        }
    }

    /** The activity's variables: the process's when it opened, with the values set on it since. */
    public static Map<String, Object> getActivityContext(SharkTransaction t, String activityId) throws BaseException {
        try {
            return readVariables(t.getConnection(), "activitydata", "activity", activityRow(t.getConnection(), activityId).oid);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read the variables of activity " + activityId, e);
        }
    }

    /** Sets variables of the activity; they are written to the process when the activity completes. */
    public static void setActivityContext(SharkTransaction t, String activityId, Map<String, ?> context)
            throws BaseException {
        try {
            Connection c = t.getConnection();
            ActivityRow activity = activityRow(c, activityId);
            writeVariables(c, "activitydata", "activity", activity.oid, context,
                    processRow(c, activity.processId).definition(), Boolean.TRUE);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot write the variables of activity " + activityId, e);
        }
    }

    public static String getActivityState(SharkTransaction t, String activityId) throws BaseException {
        try {
            Connection c = t.getConnection();
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT s.keyvalue FROM activities a JOIN activitystates s ON s.oid = a.state WHERE a.id = ?")) {
                s.setString(1, activityId);
                try (ResultSet r = s.executeQuery()) {
                    if (!r.next()) {
                        throw new BaseException("No activity " + activityId);
                    }
                    return r.getString(1);
                }
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read activity " + activityId, e);
        }
    }

    /** Changes an open activity's state to another open state (e.g. open.running when a user accepts it). */
    public static void changeActivityState(SharkTransaction t, String activityId, String state) throws BaseException {
        try {
            Connection c = t.getConnection();
            ActivityRow activity = activityRow(c, activityId);
            Long stateOid = null;
            try (PreparedStatement s = c.prepareStatement("SELECT oid FROM activitystates WHERE keyvalue = ?")) {
                s.setString(1, state);
                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) {
                        stateOid = r.getLong(1);
                    }
                }
            }
            if (stateOid == null || !isOpen(activity.state) || !isOpen(stateOid)) {
                throw new BaseException("Activity " + activityId + " cannot change to state " + state);
            }
            updateActivityState(c, activity.oid, stateOid, stateOid == OPEN_RUNNING ? firstAssignee(c, activity.oid) : null);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot change the state of activity " + activityId, e);
        }
    }

    /** Completes an open activity and follows its plain transitions. */
    public static void completeActivity(SharkTransaction t, String activityId) throws BaseException {
        try {
            Connection c = t.getConnection();
            ActivityRow activity = activityRow(c, activityId);
            if (!isOpen(activity.state)) {
                throw new BaseException("Activity " + activityId + " is not open");
            }
            ProcessRow process = processRow(c, activity.processId);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT variabledefinitionid, variabletype, variablevaluevchar, variablevaluelong, "
                            + "variablevaluedbl, variablevaluebool FROM activitydata WHERE activity = ? AND isresult "
                            + "ORDER BY oid")) {
                s.setLong(1, activity.oid);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        result.put(r.getString(1), value(r));
                    }
                }
            }
            WorkflowProcess wp = process.definition();
            writeVariables(c, "processdata", "process", process.oid, result, wp, null);
            updateActivityState(c, activity.oid, CLOSED_COMPLETED, firstAssignee(c, activity.oid));
            try (PreparedStatement s = c.prepareStatement("DELETE FROM assignmentstable WHERE activity = ?")) {
                s.setLong(1, activity.oid);
                s.executeUpdate();
            }
            for (Transition transition : wp.getTransitions()) {
                // Join and split types are never looked at, and conditioned transitions are never
                // taken, whereas the Shark engine evaluates transition conditions and waits on AND
                // joins. A target with several incoming transitions therefore opens on the first
                // one that fires. It opens again on a later one if it has closed in between.
                if (transition.getFrom().equals(activity.activityDefinitionId) && transition.getCondition().isEmpty()
                        && !hasOpenActivity(c, process.oid, transition.getTo())) {
                    openActivity(t, process, wp.getActivity(transition.getTo()));
                }
            }
            completeProcessWhenDone(c, process);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot complete activity " + activityId, e);
        }
    }

    /** The users that the activity is assigned to, in the order of assignment. */
    public static List<String> getAssignees(SharkTransaction t, String activityId) throws BaseException {
        try {
            List<String> users = new ArrayList<String>();
            try (PreparedStatement s = t.getConnection().prepareStatement(
                    "SELECT resourceid FROM assignmentstable WHERE activityid = ? ORDER BY oid")) {
                s.setString(1, activityId);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        users.add(r.getString(1));
                    }
                }
            }
            return users;
        } catch (Exception e) {
            throw new BaseException("Cannot read the assignments of activity " + activityId, e);
        }
    }

    /** Moves a user's assignment of an activity to another user. */
    public static void reassign(SharkTransaction t, String activityId, String fromUser, String toUser)
            throws BaseException {
        try (PreparedStatement s = t.getConnection().prepareStatement(
                "UPDATE assignmentstable SET resourceid = ?, isaccepted = false WHERE activityid = ? AND resourceid = ?")) {
            s.setString(1, toUser);
            s.setString(2, activityId);
            s.setString(3, fromUser);
            s.executeUpdate();
        } catch (Exception e) {
            throw new BaseException("Cannot reassign activity " + activityId, e);
        }
    }

    private static void openActivity(SharkTransaction t, ProcessRow process, Activity definition) throws Exception {
        Connection c = t.getConnection();
        long oid = nextOid(c, "activities");
        String activityId = oid + "_" + process.id + "_" + definition.getId();
        long now = System.currentTimeMillis();
        try (PreparedStatement s = c.prepareStatement("INSERT INTO activities (oid, id, activitydefinitionid, process, "
                + "processid, state, name, activated, laststatetime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            s.setLong(1, oid);
            s.setString(2, activityId);
            s.setString(3, definition.getId());
            s.setLong(4, process.oid);
            s.setString(5, process.id);
            s.setLong(6, OPEN_NOT_STARTED);
            s.setString(7, definition.getName());
            s.setLong(8, now);
            s.setLong(9, now);
            s.executeUpdate();
        }
        WorkflowProcess wp = process.definition();
        writeVariables(c, "activitydata", "activity", oid, readVariables(c, "processdata", "process", process.oid), wp,
                Boolean.FALSE);
        int type = definition.getActivityType();
        if (type == 2) {
            for (Tool tool : definition.getTools()) {
                runTool(t, process, activityId, wp, tool);
            }
        }
        if (type != 1) {
            completeActivity(t, activityId);
            return;
        }
        List<String> users = assign(t, process, activityId, definition);
        try (PreparedStatement s = c.prepareStatement("INSERT INTO assignmentstable (activity, activityid, "
                + "activityprocessid, resourceid, isvalid, isaccepted) VALUES (?, ?, ?, ?, true, false)")) {
            for (String user : users) {
                s.setLong(1, oid);
                s.setString(2, activityId);
                s.setString(3, process.id);
                s.setString(4, user);
                s.executeUpdate();
            }
        }
    }

    private static List<String> assign(SharkTransaction t, ProcessRow process, String activityId, Activity definition)
            throws Exception {
        AssignmentManager manager = assignmentManager();
        if (manager == null) {
            return process.requester != null ? Collections.singletonList(process.requester)
                    : Collections.<String>emptyList();
        }
        List<String> users;
        SharkTransaction previous = SharkTransactionManager.bind(t);
        try {
            users = manager.getAssignments(t, ENGINE_NAME, process.id, activityId, null, null, process.requester,
                    new PerformerData(process.packageId, definition.getPerformer()), null);
        } finally {
            SharkTransactionManager.bind(previous);
        }
        List<String> distinct = new ArrayList<String>();
        if (users != null) {
            for (String user : users) {
                if (user != null && !distinct.contains(user)) {
                    distinct.add(user);
                }
            }
        }
        return distinct;
    }

    /** The configured assignment manager (created and configured once per engine settings), or null. */
    private static synchronized AssignmentManager assignmentManager() throws Exception {
        Properties settings = Shark.getInstance().getProperties();
        // Unlike the Shark engine, which sets up its internal managers once when it is configured,
        // this stub builds the assignment manager again whenever the engine settings differ from
        // those it was last built from.
        if (assignmentManagerSettings == null || !assignmentManagerSettings.equals(settings)) {
            assignmentManagerSettings = settings;
            assignmentManager = null;
            String className = settings.getProperty("AssignmentManagerClassName", "").trim();
            if (!className.isEmpty()) {
                AssignmentManager manager = (AssignmentManager) Class.forName(className).newInstance();
                manager.configure(new CallbackUtilities());
                assignmentManager = manager;
            }
        }
        return assignmentManager;
    }

    // ---------------------------------------------------------------- tools

    private static void runTool(SharkTransaction t, ProcessRow process, String activityId, WorkflowProcess wp,
            Tool tool) throws Exception {
        Application application = wp.getApplication(tool.getId());
        String className = tool.getId();
        List<String> modes = Collections.emptyList();
        if (application != null) {
            modes = application.getFormalParameterModes();
            ExtendedAttribute appName = application.getExtendedAttributes().getFirstExtendedAttributeForName("AppName");
            if (appName != null && !appName.getVValue().trim().isEmpty()) {
                className = appName.getVValue().trim();
            }
        }
        Map<String, Object> context = getProcessContext(t, process.id);
        List<String> actuals = tool.getActualParameters();
        AppParameter[] parameters = new AppParameter[actuals.size()];
        for (int i = 0; i < parameters.length; i++) {
            String actual = actuals.get(i);
            String mode = i < modes.size() && !modes.get(i).isEmpty() ? modes.get(i) : "IN";
            Object value;
            String special = actual.toLowerCase().replaceFirst("^s_", "");
            if (context.containsKey(actual)) {
                value = context.get(actual);
            } else if (special.equals("transaction")) {
                value = t;
            } else if (special.equals("processid")) {
                value = process.id;
            } else if (special.equals("activityid")) {
                value = activityId;
            } else if (actual.length() >= 2 && actual.startsWith("\"") && actual.endsWith("\"")) {
                value = actual.substring(1, actual.length() - 1);
            } else {
                value = null;
            }
            parameters[i] = new AppParameter(actual, null, mode, value);
        }
        Method execute = findExecute(Class.forName(className, true, Thread.currentThread().getContextClassLoader()),
                parameters.length);
        SharkTransaction previous = SharkTransactionManager.bind(t);
        try {
            if (execute.isVarArgs()) {
                execute.invoke(null, new Object[] {parameters});
            } else {
                execute.invoke(null, (Object[]) parameters);
            }
        } catch (InvocationTargetException e) {
            throw new BaseException("Tool " + className + " of activity " + activityId + " failed", e.getCause());
        } finally {
            SharkTransactionManager.bind(previous);
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Map<String, Object> variables = getProcessContext(t, process.id);
        for (AppParameter parameter : parameters) {
            if (("OUT".equals(parameter.the_mode) || "INOUT".equals(parameter.the_mode))
                    && variables.containsKey(parameter.the_actual_name)) {
                out.put(parameter.the_actual_name, parameter.the_value);
            }
        }
        setProcessContext(t, process.id, out);
    }

    private static Method findExecute(Class<?> toolClass, int parameterCount) throws BaseException {
        for (Method method : toolClass.getMethods()) {
            if (method.getName().equals("execute") && java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                Class<?>[] types = method.getParameterTypes();
                boolean fits = types.length == parameterCount;
                for (int i = 0; fits && i < types.length; i++) {
                    fits = types[i] == AppParameter.class;
                }
                if (fits || (types.length == 1 && types[0] == AppParameter[].class)) {
                    return method;
                }
            }
        }
        throw new BaseException("No static execute with " + parameterCount + " AppParameters in " + toolClass.getName());
    }

    // ---------------------------------------------------------------- rows

    private static final class ProcessRow {
        long oid;
        String id;
        long state;
        String requester;
        String packageId;
        String processDefinitionId;
        String version;

        WorkflowProcess definition() throws Exception {
            Package pkg = getPackage(packageId, version);
            WorkflowProcess wp = pkg != null ? pkg.getWorkflowProcess(processDefinitionId) : null;
            if (wp == null) {
                throw new BaseException("No definition " + processDefinitionId + " in package " + packageId + " version "
                        + version);
            }
            return wp;
        }
    }

    private static final class ActivityRow {
        long oid;
        String processId;
        String activityDefinitionId;
        long state;
    }

    private static ProcessRow processRow(Connection c, String processId) throws Exception {
        try (PreparedStatement s = c.prepareStatement("SELECT p.oid, p.id, p.state, p.resourcerequesterid, "
                + "d.packageid, d.processdefinitionid, d.processdefinitionversion FROM processes p "
                + "JOIN processdefinitions d ON d.oid = p.processdefinition WHERE p.id = ?")) {
            s.setString(1, processId);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) {
                    throw new BaseException("No process " + processId);
                }
                ProcessRow row = new ProcessRow();
                row.oid = r.getLong(1);
                row.id = r.getString(2);
                row.state = r.getLong(3);
                row.requester = r.getString(4);
                row.packageId = r.getString(5);
                row.processDefinitionId = r.getString(6);
                row.version = r.getString(7);
                return row;
            }
        }
    }

    private static ActivityRow activityRow(Connection c, String activityId) throws Exception {
        try (PreparedStatement s = c.prepareStatement(
                "SELECT oid, processid, activitydefinitionid, state FROM activities WHERE id = ?")) {
            s.setString(1, activityId);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) {
                    throw new BaseException("No activity " + activityId);
                }
                ActivityRow row = new ActivityRow();
                row.oid = r.getLong(1);
                row.processId = r.getString(2);
                row.activityDefinitionId = r.getString(3);
                row.state = r.getLong(4);
                return row;
            }
        }
    }

    private static long processDefinitionOid(Connection c, String packageId, String processDefinitionId,
            String version, String name) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT oid FROM processdefinitions WHERE packageid = ? AND "
                + "processdefinitionid = ? AND processdefinitionversion = ?")) {
            s.setString(1, packageId);
            s.setString(2, processDefinitionId);
            s.setString(3, version);
            try (ResultSet r = s.executeQuery()) {
                if (r.next()) {
                    return r.getLong(1);
                }
            }
        }
        try (PreparedStatement s = c.prepareStatement("INSERT INTO processdefinitions (name, packageid, "
                + "processdefinitionid, processdefinitioncreated, processdefinitionversion) VALUES (?, ?, ?, ?, ?) "
                + "RETURNING oid")) {
            s.setString(1, name);
            s.setString(2, packageId);
            s.setString(3, processDefinitionId);
            s.setLong(4, System.currentTimeMillis());
            s.setString(5, version);
            try (ResultSet r = s.executeQuery()) {
                r.next();
                return r.getLong(1);
            }
        }
    }

    private static long nextOid(Connection c, String table) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT nextval(pg_get_serial_sequence('dbo." + table + "', 'oid'))");
                ResultSet r = s.executeQuery()) {
            r.next();
            return r.getLong(1);
        }
    }

    private static boolean isOpen(long state) {
        return state == OPEN_RUNNING || state == OPEN_NOT_STARTED || state == OPEN_SUSPENDED;
    }

    private static boolean hasOpenActivity(Connection c, long processOid, String activityDefinitionId)
            throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT 1 FROM activities WHERE process = ? AND "
                + "activitydefinitionid = ? AND state IN (?, ?, ?)")) {
            s.setLong(1, processOid);
            s.setString(2, activityDefinitionId);
            s.setLong(3, OPEN_RUNNING);
            s.setLong(4, OPEN_NOT_STARTED);
            s.setLong(5, OPEN_SUSPENDED);
            try (ResultSet r = s.executeQuery()) {
                return r.next();
            }
        }
    }

    private static void completeProcessWhenDone(Connection c, ProcessRow process) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("UPDATE processes SET state = ?, laststatetime = ? WHERE oid = ? "
                + "AND state = ? AND NOT EXISTS (SELECT 1 FROM activities WHERE process = ? AND state IN (?, ?, ?))")) {
            s.setLong(1, CLOSED_COMPLETED);
            s.setLong(2, System.currentTimeMillis());
            s.setLong(3, process.oid);
            s.setLong(4, OPEN_RUNNING);
            s.setLong(5, process.oid);
            s.setLong(6, OPEN_RUNNING);
            s.setLong(7, OPEN_NOT_STARTED);
            s.setLong(8, OPEN_SUSPENDED);
            s.executeUpdate();
        }
    }

    private static void updateActivityState(Connection c, long oid, long state, String resource) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement s = c.prepareStatement("UPDATE activities SET state = ?, laststatetime = ?, "
                + "theresource = COALESCE(theresource, ?), accepted = COALESCE(accepted, ?) WHERE oid = ?")) {
            s.setLong(1, state);
            s.setLong(2, now);
            s.setString(3, resource);
            if (resource != null) {
                s.setLong(4, now);
            } else {
                s.setNull(4, Types.BIGINT);
            }
            s.setLong(5, oid);
            s.executeUpdate();
        }
    }

    private static String firstAssignee(Connection c, long activityOid) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(
                "SELECT resourceid FROM assignmentstable WHERE activity = ? ORDER BY isaccepted DESC, oid")) {
            s.setLong(1, activityOid);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    // ---------------------------------------------------------------- variables

    private static Map<String, Object> readVariables(Connection c, String table, String owner, long oid)
            throws SQLException {
        Map<String, Object> variables = new HashMap<String, Object>();
        try (PreparedStatement s = c.prepareStatement("SELECT variabledefinitionid, variabletype, variablevaluevchar, "
                + "variablevaluelong, variablevaluedbl, variablevaluebool FROM " + table + " WHERE " + owner
                + " = ? ORDER BY oid")) {
            s.setLong(1, oid);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    variables.put(r.getString(1), value(r));
                }
            }
        }
        return variables;
    }

    private static Object value(ResultSet r) throws SQLException {
        switch (r.getInt(2)) {
        case 0:
            return (Boolean) r.getObject(6);
        case 1:
            return r.getObject(4) != null ? r.getLong(4) : null;
        case 3:
            return r.getObject(5) != null ? r.getDouble(5) : null;
        case 4:
            return r.getObject(4) != null ? new Date(r.getLong(4)) : null;
        default:
            return r.getString(3);
        }
    }

    /**
     * Writes variables of a process or activity: one row per variable (replacing its row). result is null for
     * process data, else whether the activity's rows are its result.
     */
    private static void writeVariables(Connection c, String table, String owner, long oid, Map<String, ?> values,
            WorkflowProcess wp, Boolean result) throws SQLException {
        Map<?, ?> definitions = wp.getAllVariables();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            DataField dataField = (DataField) definitions.get(entry.getKey());
            Object value = convert(entry.getValue(), dataField);
            try (PreparedStatement s = c.prepareStatement(
                    "DELETE FROM " + table + " WHERE " + owner + " = ? AND variabledefinitionid = ?")) {
                s.setLong(1, oid);
                s.setString(2, entry.getKey());
                s.executeUpdate();
            }
            try (PreparedStatement s = c.prepareStatement("INSERT INTO " + table + " (" + owner
                    + ", variabledefinitionid, variabletype, variablevaluevchar, variablevaluelong, variablevaluedbl, "
                    + "variablevaluebool" + (result != null ? ", isresult" : "") + ") VALUES (?, ?, ?, ?, ?, ?, ?"
                    + (result != null ? ", ?" : "") + ")")) {
                s.setLong(1, oid);
                s.setString(2, entry.getKey());
                s.setNull(4, Types.VARCHAR);
                s.setNull(5, Types.BIGINT);
                s.setNull(6, Types.DOUBLE);
                s.setNull(7, Types.BOOLEAN);
                int type;
                if (value instanceof Boolean) {
                    type = 0;
                    s.setBoolean(7, (Boolean) value);
                } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                    type = 1;
                    s.setLong(5, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    type = 3;
                    s.setDouble(6, ((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    type = 4;
                    s.setLong(5, ((Date) value).getTime());
                } else {
                    type = value == null ? typeOf(dataField) : 2;
                    if (value != null) {
                        s.setString(4, value.toString());
                    }
                }
                s.setInt(3, type);
                if (result != null) {
                    s.setBoolean(8, result);
                }
                s.executeUpdate();
            }
        }
    }

    private static int typeOf(DataField dataField) {
        String type = basicType(dataField);
        return "BOOLEAN".equals(type) ? 0 : "INTEGER".equals(type) ? 1 : "FLOAT".equals(type) ? 3
                : "DATETIME".equals(type) ? 4 : 2;
    }

    private static String basicType(DataField dataField) {
        return dataField != null ? dataField.getDataType().getDataTypes().getBasicType().getType() : "";
    }

    /** A String value (or initial value) of an INTEGER, FLOAT or BOOLEAN data field in that type. */
    private static Object convert(Object value, DataField dataField) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        String type = basicType(dataField);
        if (type.equals("INTEGER") || type.equals("FLOAT") || type.equals("BOOLEAN")) {
            if (text.isEmpty()) {
                return null;
            }
            if (type.equals("INTEGER")) {
                return Long.valueOf(text);
            }
            return type.equals("FLOAT") ? (Object) Double.valueOf(text) : (Object) Boolean.valueOf(text);
        }
        return value;
    }
}
