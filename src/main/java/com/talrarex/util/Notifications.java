/*
 * Runs one pass of deadline mails over a single database connection. processDeadline reads every
 * definition id, then processNotificationDef walks each definition's watched activity definitions
 * and asks getOverdueActivities for open, overdue instances. Each instance is filtered through
 * isConditionMet, its addresses are resolved by getRecipientAddresses, and the filled template is
 * handed to MailClientBuffered. Every mail handed over gets a pm_notificationsent row, which
 * getOverdueActivities excludes, so later passes skip that activity for that definition. A failure
 * in one definition is logged and the next one still runs.
 */
package com.talrarex.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.email.MailClientBuffered;
import com.talrarex.email.internal.MailData;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.GlobalParams;

/**
 * Deadline notifications: for every notification definition, mails the definition's recipients about each
 * open activity of its watched process definition activities whose deadline has passed, counted in working
 * days (free days, see NotificationsFreeDaysHelper, do not count), once per activity.
 *
 * The mail body is the definition's template file (a path relative to the web application, or absolute;
 * .htm/.html templates are sent as HTML) with the placeholders ${notificationName}, ${processId},
 * ${processName}, ${activityId}, ${activityName} and ${deadline} (yyyy-MM-dd HH:mm) replaced.
 */
public class Notifications {

    private static final Logger log = Logger.getLogger(Notifications.class);

    /**
     * Milliseconds in one day (86,400,000); it turns the free-day count into a span of time that
     * can be subtracted from the delay.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Closed activity states start here. */
    private static final long CLOSED_STATE = 1000006;

    /** An open activity of a watched process definition activity, with its deadline. */
    private static class OverdueActivity {
        /**
         * Row key of the activity, used to look up its assignments and activity data. The text id,
         * not this key, is what pm_notificationsent records.
         */
        long oid;
        /**
         * Key of the owning process row, used to look up process data when the activity has no row
         * for a variable.
         */
        long processOid;
        String id;
        String name;
        String processId;
        String processName;
        /**
         * The theresource column. When it is null or empty, the assignees stand in as performers.
         */
        String performer;
        /**
         * The chosen deadline in epoch milliseconds, compared with the current time and formatted
         * for ${deadline}.
         */
        long deadline;
    }

    /**
     * Opens its own connection, closes it in finally, and logs any Exception instead of throwing
     * it, so the caller never sees a failure.
     */
    public void processDeadline() {
        log.debug("****************************** Notifications.processDeadline *********************************");
        Connection connection = null;
        try {
            connection = DBManagement.ConnectToDB();
            // All ids are read before any definition is processed, so the id query is finished
            // before further statements run on the same connection.
            List<String> notificationDefIds = new ArrayList<String>();
            PreparedStatement ps = connection.prepareStatement("SELECT id FROM pm_notificationdef ORDER BY id");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                notificationDefIds.add(rs.getString("id"));
            }
            for (String notificationDefId : notificationDefIds) {
                // Each definition has its own try block, so an exception there is logged with its
                // id and the loop moves on to the next definition.
                try {
                    processNotificationDef(connection, notificationDefId);
                } catch (Exception e) {
                    log.error("Notification " + notificationDefId + ": " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DBManagement.CloseConnection(connection);
        }
    }

    private void processNotificationDef(Connection connection, String notificationDefId) throws Exception {
        DBManagement dbManagement = new DBManagement();
        NotificationDefTable notificationDef = dbManagement.getNotificationDefById(notificationDefId);
        // An id with no definition record is skipped without a log entry.
        if (notificationDef == null) {
            return;
        }
        // Recipients are loaded once per definition and reused for each of its overdue activities.
        ArrayList<NotificationRecipientTable> recipients = dbManagement
                .getNotificationRecipientByNotificationDefId(notificationDefId);
        for (NotificationProcActTable procAct : dbManagement.getNotificationProcActByNotificationDefId(notificationDefId)) {
            for (OverdueActivity activity : getOverdueActivities(connection, notificationDefId, procAct)) {
                if (!isConditionMet(connection, notificationDef, activity)) {
                    log.debug("Notification " + notificationDefId + ": condition not met for activity " + activity.id);
                    continue;
                }
                Set<String> addresses = getRecipientAddresses(connection, notificationDef, recipients, activity);
                // An activity with no resolvable address gets no pm_notificationsent row, so the
                // next pass tries it again.
                if (addresses.isEmpty()) {
                    log.warn("Notification " + notificationDefId + ": no recipient address for activity " + activity.id);
                    continue;
                }
                String templatePath = notificationDef.getTemplatePath();
                String content = fillTemplate(readTemplate(templatePath), notificationDef, activity);
                // The format follows the path's ending, ignoring case: a path ending in .HTML
                // gives an HTML mail, while one ending in .txt gives plain text.
                boolean html = templatePath.toLowerCase().endsWith(".html") || templatePath.toLowerCase().endsWith(".htm");
                // All addresses go into one message, joined by commas in the set's first-seen
                // order.
                MailClientBuffered.sendMessage(new MailData(StringUtils.join(addresses, ","), notificationDef.getSubject(),
                        content, html));
                // The row is written only after sendMessage returns. If sending throws, no row is
                // written and the activity is retried on the next pass.
                PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO pm_notificationsent (notificationdefid, activityid, senttime) VALUES (?, ?, ?)");
                ps.setLong(1, notificationDef.getId());
                ps.setString(2, activity.id);
                // The sent time is stored in epoch milliseconds.
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
                log.info("Notification " + notificationDefId + " for activity " + activity.id + " queued to " + addresses);
            }
        }
    }

    /**
     * The open activities of the watched activity definition, not yet notified, whose deadline (the earliest of
     * their deadlines and their limit time) has passed by more than the free days in between.
     */
    private List<OverdueActivity> getOverdueActivities(Connection connection, String notificationDefId,
            NotificationProcActTable procAct) throws SQLException {
        // One row per instance of the watched activity definition within processes of the watched
        // process definition. A state below CLOSED_STATE counts as open. The subquery takes the
        // earliest deadline, which is NULL when there is none, and NOT EXISTS drops activities
        // this definition has already mailed.
        PreparedStatement ps = connection.prepareStatement("SELECT a.oid, a.id, a.name, a.processid, a.process, "
                + "a.theresource, a.limittime, p.name AS processname, "
                + "(SELECT MIN(d.timelimit) FROM deadlines d WHERE d.activity = a.oid) AS timelimit "
                + "FROM activities a JOIN processes p ON p.oid = a.process "
                + "JOIN processdefinitions pd ON pd.oid = p.processdefinition "
                + "WHERE pd.processdefinitionid = ? AND a.activitydefinitionid = ? AND a.state < ? "
                + "AND NOT EXISTS (SELECT 1 FROM pm_notificationsent s WHERE s.notificationdefid = ? AND s.activityid = a.id)");
        ps.setString(1, procAct.getProcessDefId());
        ps.setString(2, procAct.getActivityDefId());
        ps.setLong(3, CLOSED_STATE);
        // The definition id is parsed as a number. A non-numeric id throws NumberFormatException,
        // which processDeadline logs against that definition.
        ps.setLong(4, Long.parseLong(notificationDefId));
        ResultSet rs = ps.executeQuery();
        // One timestamp serves every row, so all comparisons in this call use the same instant.
        long now = System.currentTimeMillis();
        List<OverdueActivity> result = new ArrayList<OverdueActivity>();
        while (rs.next()) {
            long deadline = 0;
            // getLong returns 0 for SQL NULL, so 0 means no deadline in either column.
            long timeLimit = rs.getLong("timelimit");
            long limitTime = rs.getLong("limittime");
            if (timeLimit > 0) {
                deadline = timeLimit;
            }
            // The earlier of the two wins. For example, timelimit 1,000 and limittime 800 give
            // 800, while timelimit 0 with limittime 800 also gives 800.
            if (limitTime > 0 && (deadline == 0 || limitTime < deadline)) {
                deadline = limitTime;
            }
            // Skips activities with no deadline at all or one still in the future.
            if (deadline == 0 || deadline >= now) {
                continue;
            }
            // Free days between the deadline and now do not count as delay.
            if (now - deadline - NotificationsFreeDaysHelper.getFreeDayCnt(deadline, now) * DAY <= 0) {
                // Reached when the delay minus the free time is zero or less. For example, 30
                // hours late with 2 free days gives 30 - 48 = -18 hours, so the activity is not
                // yet overdue. At 60 hours late, 12 hours remain and the activity is kept.
                continue;
            }
            OverdueActivity activity = new OverdueActivity();
            activity.oid = rs.getLong("oid");
            activity.id = rs.getString("id");
            activity.name = rs.getString("name");
            activity.processId = rs.getString("processid");
            activity.processOid = rs.getLong("process");
            activity.processName = rs.getString("processname");
            activity.performer = rs.getString("theresource");
            activity.deadline = deadline;
            result.add(activity);
        }
        return result;
    }

    /**
     * Without a condition type or variable every activity qualifies. Otherwise the variable's value (of the
     * activity, else of the process) is compared with the condition value: "=" and "!=" as text, "&gt;",
     * "&gt;=", "&lt;", "&lt;=" as numbers (as text when either is not a number).
     */
    private boolean isConditionMet(Connection connection, NotificationDefTable notificationDef, OverdueActivity activity)
            throws SQLException {
        String conditionType = notificationDef.getConditionType();
        // Both the type and the variable name must be set for a condition to apply.
        if (Tools.isNullOrEmpty(conditionType) || Tools.isNullOrEmpty(notificationDef.getConditionVarName())) {
            return true;
        }
        String value = getVariableValue(connection, activity, notificationDef.getConditionVarName());
        // A null condition value is compared as the empty string.
        String conditionVal = notificationDef.getConditionVal() == null ? "" : notificationDef.getConditionVal();
        if (conditionType.equals("=")) {
            // Exact, case-sensitive text comparison in which a missing variable counts as empty:
            // "5.0" does not equal "5", and "=" with an empty value matches activities that lack
            // the variable.
            return conditionVal.equals(value == null ? "" : value);
        }
        if (conditionType.equals("!=")) {
            return !conditionVal.equals(value == null ? "" : value);
        }
        // Under the ordering operators, a missing variable never qualifies.
        if (value == null) {
            return false;
        }
        int comparison;
        try {
            // Both sides are trimmed and compared as doubles, so "10" > "9" compares 10.0 with 9.0
            // and holds.
            comparison = Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(conditionVal.trim()));
        } catch (NumberFormatException e) {
            // If either side is not a number, the untrimmed texts are compared lexicographically
            // and case-sensitively: "b" > "a" holds, and "B" < "a" holds because uppercase sorts
            // first.
            comparison = value.compareTo(conditionVal);
        }
        if (conditionType.equals(">")) {
            return comparison > 0;
        }
        if (conditionType.equals(">=")) {
            return comparison >= 0;
        }
        if (conditionType.equals("<")) {
            return comparison < 0;
        }
        if (conditionType.equals("<=")) {
            return comparison <= 0;
        }
        // An operator outside the six known ones is logged and fails the condition.
        log.warn("Notification " + notificationDef.getId() + ": unknown condition type " + conditionType);
        return false;
    }

    /** The variable's value in the activity's data, else in its process's data; null when it has none. */
    private String getVariableValue(Connection connection, OverdueActivity activity, String variableId)
            throws SQLException {
        // Activity data is tried first, then process data; owners supplies the matching key for
        // each query in turn.
        String[] queries = {
                "SELECT variablevaluevchar, variablevaluelong, variablevaluedbl, variablevaluebool FROM activitydata "
                        + "WHERE activity = ? AND variabledefinitionid = ?",
                "SELECT variablevaluevchar, variablevaluelong, variablevaluedbl, variablevaluebool FROM processdata "
                        + "WHERE process = ? AND variabledefinitionid = ?" };
        long[] owners = { activity.oid, activity.processOid };
        for (int i = 0; i < queries.length; i++) {
            PreparedStatement ps = connection.prepareStatement(queries[i]);
            ps.setLong(1, owners[i]);
            ps.setString(2, variableId);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read. Its first non-null column among the text, long,
            // double and boolean values gives the result through toString, so a long 42 becomes
            // "42".
            if (rs.next()) {
                for (int column = 1; column <= 4; column++) {
                    Object value = rs.getObject(column);
                    if (value != null) {
                        return value.toString();
                    }
                }
                // A row whose four columns are all null ends the search with null, and the process
                // data is then not consulted.
                return null;
            }
        }
        return null;
    }

    /** The addresses of the included recipients less those of the excluded ones. */
    private Set<String> getRecipientAddresses(Connection connection, NotificationDefTable notificationDef,
            List<NotificationRecipientTable> recipients, OverdueActivity activity) throws SQLException {
        // LinkedHashSet drops duplicate addresses and keeps them in first-seen order.
        Set<String> included = new LinkedHashSet<String>();
        Set<String> excluded = new LinkedHashSet<String>();
        // A null performer flag counts as off.
        if (Boolean.TRUE.equals(notificationDef.getRecipientPerformer())) {
            included.addAll(getEmails(connection, getPerformers(connection, activity)));
        }
        for (NotificationRecipientTable recipient : recipients) {
            // The excluded marker decides which set receives this entry's addresses.
            Set<String> target = "true".equalsIgnoreCase(recipient.getRecipientExcluded()) ? excluded : included;
            String type = recipient.getRecipientType();
            List<String> userIds = new ArrayList<String>();
            if ("user".equals(type)) {
                userIds.add(recipient.getRecipientVal());
            } else if ("userVariable".equals(type)) {
                String value = getVariableValue(connection, activity, recipient.getRecipientVal());
                if (value != null) {
                    // A variable may list several ids separated by ; or , so "u1; u2,u3" gives u1,
                    // u2 and u3 after trimming. Empty pieces are skipped later in getEmails.
                    for (String userId : value.split("[;,]")) {
                        userIds.add(userId.trim());
                    }
                }
            } else if ("participant".equals(type)) {
                // participant takes the accepting user, or the assignees when nobody has accepted;
                // allparticipants always takes every valid assignee.
                userIds.addAll(getPerformers(connection, activity));
            } else if ("allparticipants".equals(type)) {
                userIds.addAll(getAssignees(connection, activity));
            } else if ("group".equals(type)) {
                userIds.addAll(FinderFactory.getUserFinder().findUserNamesByGroups(Arrays.asList(recipient.getRecipientVal())));
            } else if ("position".equals(type)) {
                // Selects users holding a position with this name through the positions
                // association. DISTINCT_ROOT_ENTITY keeps each user once, even when the join
                // yields several rows.
                DetachedCriteria dc = DetachedCriteria.forClass(User.class).createAlias("positions", "positions")
                        .add(Restrictions.eq("positions.name", recipient.getRecipientVal()))
                        .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
                for (User user : FinderFactory.getUserFinder().findByCriteria(dc)) {
                    userIds.add(user.getUserName());
                }
            } else if ("participanthigherposition".equals(type)) {
                // Collects the superiors of each performer, as the CUF user helper reports them.
                for (String performer : getPerformers(connection, activity)) {
                    for (User superior : CUFFactory.getUserHelper().findSuperiors(performer)) {
                        userIds.add(superior.getUserName());
                    }
                }
            } else {
                log.warn("Notification " + notificationDef.getId() + ": recipient " + recipient.getId() + " of type "
                        + type + " (" + recipient.getRecipientVal() + ") cannot be resolved");
            }
            // An unresolvable type leaves userIds empty and adds no address.
            target.addAll(getEmails(connection, userIds));
        }
        // Exclusion wins regardless of entry order: an address that is both included and excluded
        // is dropped, including a performer's address.
        included.removeAll(excluded);
        return included;
    }

    /** The user who accepted the activity, else its assignees. */
    private List<String> getPerformers(Connection connection, OverdueActivity activity) throws SQLException {
        List<String> performers = new ArrayList<String>();
        // The assignees are consulted only when theresource is null or empty.
        if (!Tools.isNullOrEmpty(activity.performer)) {
            performers.add(activity.performer);
            return performers;
        }
        return getAssignees(connection, activity);
    }

    private List<String> getAssignees(Connection connection, OverdueActivity activity) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(
                "SELECT resourceid FROM assignmentstable WHERE activity = ? AND isvalid ORDER BY oid");
        ps.setLong(1, activity.oid);
        ResultSet rs = ps.executeQuery();
        List<String> assignees = new ArrayList<String>();
        while (rs.next()) {
            assignees.add(rs.getString("resourceid"));
        }
        return assignees;
    }

    private List<String> getEmails(Connection connection, List<String> userIds) throws SQLException {
        List<String> emails = new ArrayList<String>();
        // One statement is reused for every id, and only the first matching row's address is used.
        PreparedStatement ps = connection.prepareStatement("SELECT email FROM usertable WHERE userid = ?");
        for (String userId : userIds) {
            // Null or empty ids are skipped silently. Unknown users and users without an address
            // are logged and skipped.
            if (Tools.isNullOrEmpty(userId)) {
                continue;
            }
            ps.setString(1, userId);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && !Tools.isNullOrEmpty(rs.getString("email"))) {
                emails.add(rs.getString("email"));
            } else {
                log.warn("No e-mail address for user " + userId);
            }
        }
        return emails;
    }

    private String readTemplate(String templatePath) throws Exception {
        File template = new File(templatePath);
        // A relative path is resolved against the web application's real root when a servlet
        // context is registered; otherwise it resolves against the working directory.
        if (!template.isAbsolute() && GlobalParams.getServletContext() != null) {
            template = new File(GlobalParams.getServletContext().getRealPath(""), templatePath);
        }
        // The template is read from disk as UTF-8 for every mail.
        return FileUtils.readFileToString(template, "UTF-8");
    }

    private String fillTemplate(String template, NotificationDefTable notificationDef, OverdueActivity activity) {
        String[] placeholders = { "${notificationName}", "${processId}", "${processName}", "${activityId}",
                "${activityName}", "${deadline}" };
        // Values line up with placeholders by position.
        String[] values = { notificationDef.getName(), activity.processId, activity.processName, activity.id,
                activity.name, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(activity.deadline)) };
        for (int i = 0; i < values.length; i++) {
            // A null value, such as a process with no name, becomes empty text, so its placeholder
            // is replaced with nothing.
            if (values[i] == null) {
                values[i] = "";
            }
        }
        // All six placeholders are replaced in a single pass, so a value that itself contains a
        // placeholder is not expanded again.
        return StringUtils.replaceEach(template, placeholders, values);
    }
}
