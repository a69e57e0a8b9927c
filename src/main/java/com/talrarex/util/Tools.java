package com.talrarex.util;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;


import com.talrarex.email.MailClientBuffered;
import com.talrarex.email.internal.MailData;

/** Small helpers shared by the platform. */
public class Tools {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Sets the variables every new process carries: its creator (user) in "Initiator", when the process
     * definition of the package declares that variable.
     */
    public static void SetDefaultVariablesForCreateProcess(SharkTransaction st, String user, WfProcess process,
            String processDefId, Package pkg) throws Exception {
        if (pkg.getWorkflowProcess(processDefId).getAllVariables().containsKey("Initiator")) {
            Map<String, Object> variables = new HashMap<String, Object>();
            variables.put("Initiator", user);
            process.set_process_context(st, variables);
        }
    }

    /**
     * Mails each of the users (that has an e-mail address) that the activity is now theirs, through the mail
     * buffer. Reads the activity and the addresses in the engine transaction.
     */
    public static void sendNotifications(SharkTransaction st, String processId, String activityId, List<String> users) {
        try {
            String activityName = activityId;
            try (PreparedStatement ps = st.getConnection().prepareStatement("SELECT name FROM activities WHERE id = ?")) {
                ps.setString(1, activityId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getString(1) != null) {
                        activityName = rs.getString(1);
                    }
                }
            }
            try (PreparedStatement ps = st.getConnection()
                    .prepareStatement("SELECT email FROM usertable WHERE userid = ? AND email <> ''")) {
                for (String user : users) {
                    ps.setString(1, user);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            MailClientBuffered.sendMessage(new MailData(rs.getString(1), "Nowe zadanie: " + activityName,
                                    "Otrzymałeś nowe zadanie \"" + activityName + "\" w procesie " + processId + ".", false));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot notify the users of activity " + activityId, e);
        }
    }
}
