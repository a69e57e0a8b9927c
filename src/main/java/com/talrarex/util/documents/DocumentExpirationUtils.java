package com.talrarex.util.documents;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.Period;

import org.apache.log4j.Logger;

/**
 * Applies the document classes' expiration to their documents (the rows of the class's index table
 * pm_idx000&lt;classId&gt;). A document without an expiration date gets the one its class gives:
 * <ul>
 * <li>dayCnt: the expiration is a number of days counted from the day the file was added;</li>
 * <li>endDay: the expiration is a date (yyyy-MM-dd) on which every document of the class expires;</li>
 * <li>period: the expiration is an ISO-8601 period (e.g. P5Y, P6M, P1Y6M) counted from the day the file was added.</li>
 * </ul>
 * Any other type (or none, e.g. NEVER) leaves the class's documents alone. A document whose expiration
 * date has come is then marked expired (expired = 1); it stays in the archive.
 */
public class DocumentExpirationUtils {
    private static Logger logger = Logger.getLogger(DocumentExpirationUtils.class);

    public void applyExpirations() throws SQLException {
        for (DocClassTable docClass : new DBManagement().GetAllDocClasses()) {
            try {
                applyExpiration(docClass);
            } catch (SQLException | RuntimeException e) {
                logger.error("Nie mozna sprawdzic waznosci dokumentow klasy o id " + docClass.getId() + ": "
                        + e.getMessage(), e);
            }
        }
    }

    private void applyExpiration(DocClassTable docClass) throws SQLException {
        String type = docClass.getExpirationType();
        String expiration = docClass.getExpiration() == null ? "" : docClass.getExpiration().trim();
        String table = "pm_idx000" + docClass.getId();
        String setDate;
        Object value;
        if ("dayCnt".equalsIgnoreCase(type)) {
            setDate = "UPDATE " + table + " i SET expiretion_date = f.create_date + CAST(? AS integer) * INTERVAL '1 day'"
                    + " FROM pm_files f WHERE f.id = i.fileid AND i.expiretion_date IS NULL";
            value = Integer.valueOf(expiration);
        } else if ("endDay".equalsIgnoreCase(type)) {
            setDate = "UPDATE " + table + " SET expiretion_date = ? WHERE expiretion_date IS NULL";
            value = Timestamp.valueOf(LocalDate.parse(expiration).atStartOfDay());
        } else if ("period".equalsIgnoreCase(type)) {
            setDate = "UPDATE " + table + " i SET expiretion_date = f.create_date + CAST(? AS interval)"
                    + " FROM pm_files f WHERE f.id = i.fileid AND i.expiretion_date IS NULL";
            value = Period.parse(expiration).toString();
        } else {
            return;
        }

        Connection connection = DBManagement.ConnectToDB();
        try (PreparedStatement dates = connection.prepareStatement(setDate);
                PreparedStatement expire = connection.prepareStatement("UPDATE " + table
                        + " SET expired = 1 WHERE COALESCE(expired, 0) = 0 AND expiretion_date <= ?")) {
            dates.setObject(1, value);
            dates.executeUpdate();
            expire.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            int expired = expire.executeUpdate();
            logger.info("Klasa dokumentow o id " + docClass.getId() + ": wygaslo dokumentow: " + expired);
        } finally {
            DBManagement.CloseConnection(connection);
        }
    }
}
