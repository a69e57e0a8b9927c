/*
 * Creates and starts engine processes, reads and writes their variables, loads one process with
 * its definition, and lists the process definitions a user may start. Each method marked
 * SharkTransactional gets its engine transaction from the shared SharkTransactionManager and
 * passes it to every engine call, so their work goes into that one transaction.
 * createProcessWithResult adds the ids of the activities found for the new process to what
 * createProcess does. getProcessTypesForUser walks every package in the XPDL repository and keeps
 * each definition that mayStart accepts. mayStart checks start activities against role membership
 * through the role service and UserFinder. Failures reach the caller as IllegalStateException
 * wrapping the cause.
 */
package com.valdador.pwfl.workflow.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/** Workflow processes: creating and starting them, their variables, the process types a user may start. */
@Service
public class ProcessService {

    @Autowired
    private SharkTransactionManager sharkTransactionManager;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private UserFinder userFinder;

    /**
     * Creates and starts a process as its creator (whose password the engine checks): of the given package, or of
     * the package that defines the process; the variables given are set before it starts. Returns its id.
     */
    @SharkTransactional
    public String createProcess(ProcessBuilderDefinition definition) {
        // Every engine call below takes this same transaction.
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        try {
            String packageId = definition.getPackageId();
            // A null or empty package id is resolved from the repository by definition id. An
            // unknown definition fails here with IllegalArgumentException, which the
            // RuntimeException clause passes on unwrapped.
            if (packageId == null || packageId.isEmpty()) {
                Package pkg = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(definition.getProcessDefId());
                if (pkg == null) {
                    throw new IllegalArgumentException("No process definition " + definition.getProcessDefId());
                }
                packageId = pkg.getId();
            }
            SharkConnection connection = Shark.getInstance().getSharkConnection();
            // The engine authenticates the creator here, so a wrong password makes connect throw.
            // That checked failure is wrapped below.
            connection.connect(st, definition.getCreator(), definition.getCreatorPassword(), "", null);
            WfProcess process = connection.createProcess(st, packageId, definition.getProcessDefId());
            // Variables are written before start, so the started process already sees them. A null
            // map leaves the context as the definition sets it.
            if (definition.getVariables() != null) {
                process.set_process_context(st, definition.getVariables());
            }
            process.start(st);
            connection.disconnect(st);
            return process.key(st);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create process " + definition.getProcessDefId(), e);
        }
    }

    /** Creates and starts a process (see createProcess); the result holds its open activities. */
    @SharkTransactional
    public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition definition) {
        // The process already exists and has started here, so the activities returned for its id
        // are those its start produced. Their ids are kept in the order the finder returns them.
        String processId = createProcess(definition);
        List<String> activityIds = new ArrayList<String>();
        for (Activity activity : activityFinder.findOpenedActivities(processId)) {
            activityIds.add(activity.getActivityId());
        }
        return new CreateProcessResult(processId, activityIds);
    }

    /** The process definitions (of the newest package versions) that the user may start. */
    public List<ProcessType> getProcessTypesForUser(String userName) {
        // The list stays empty when the repository holds no packages. Any exception, including one
        // from mayStart or the role lookup, becomes one IllegalStateException.
        List<ProcessType> types = new ArrayList<ProcessType>();
        try {
            for (String packageId : XpdlPackageManager.getInstance().getPackageIds()) {
                Package pkg = XpdlPackageManager.getInstance().getPackage(packageId);
                for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
                    if (mayStart(userName, pkg, process)) {
                        types.add(new ProcessType(packageId, process.getId(), process.getName()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the XPDL repository", e);
        }
        return types;
    }

    /**
     * A user may start a process when each of its start activities (those no transition leads to) has no performer
     * or a performer whose role the user holds.
     */
    protected boolean mayStart(String userName, Package pkg, WorkflowProcess process) {
        // An activity counts as a start activity when no transition ends at it. With transitions A
        // to B and B to C, only A is checked. A start activity without a performer never refuses.
        // A process with no activities is always startable.
        for (org.enhydra.shark.xpdl.elements.Activity activity : process.getActivities().toElements()) {
            boolean start = true;
            for (Transition transition : process.getTransitions()) {
                // The &= keeps start false once any transition targets this activity, while the
                // loop still visits the rest.
                start &= !transition.getTo().equals(activity.getId());
            }
            if (start && !activity.getPerformer().isEmpty()) {
                // The performer is looked up as a role of this package and process. No such role
                // refuses the user, just as a role without them does.
                Role role = ServiceFactory.getRoleService().getRole(pkg.getId(), process.getId(), activity.getPerformer());
                if (role == null || !containsUser(userFinder.findByRoleId(role.getId()), userName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Names are compared ignoring case, so "Ann" matches a stored "ann". An empty list gives
     * false.
     */
    private static boolean containsUser(List<User> users, String userName) {
        for (User user : users) {
            if (user.getUserName().equalsIgnoreCase(userName)) {
                return true;
            }
        }
        return false;
    }

    /** The process's variables by id. */
    @SharkTransactional
    public Map<String, Object> getProcessContext(String processId) {
        // Any read failure becomes an IllegalStateException naming the process id.
        try {
            return SharkClientFunctions.getProcessContextMap(sharkTransactionManager.getSharkTransaction(), processId);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the variables of process " + processId, e);
        }
    }

    /** Writes the given variables of the process. */
    @SharkTransactional
    public void setProcessContext(String processId, Map<String, Object> context) {
        try {
            // Only the entries of the given map are passed to the engine. Failures are wrapped
            // like reads.
            SharkClientFunctions.setProcessContextMap(sharkTransactionManager.getSharkTransaction(), processId, context);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the variables of process " + processId, e);
        }
    }

    /**
     * The process with its definition (read in the engine transaction, so the associations named in fetch, e.g.
     * "processDefinition", are always there); null when missing.
     */
    @SharkTransactional
    public Process getProcess(String processId, String... fetch) {
        // This uses plain JDBC on the engine transaction's own connection. The statement and the
        // result set close through try-with-resources whatever happens.
        try (PreparedStatement s = sharkTransactionManager.getSharkTransaction().getConnection().prepareStatement(
                "SELECT p.oid, p.id, d.oid, d.processdefinitionid FROM processes p JOIN processdefinitions d "
                        + "ON d.oid = p.processdefinition WHERE p.id = ?")) {
            s.setString(1, processId);
            try (ResultSet r = s.executeQuery()) {
                // No row for that id gives null rather than an exception. When several rows match,
                // only the first is used.
                if (!r.next()) {
                    return null;
                }
                // Columns 1 to 4 are the process oid and id, then the definition oid and
                // definition id, in the order of the SELECT list.
                return new Process(r.getLong(1), r.getString(2), new ProcessDefinition(r.getLong(3), r.getString(4)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read process " + processId, e);
        }
    }
}
