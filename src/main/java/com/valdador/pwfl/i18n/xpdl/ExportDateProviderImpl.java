/*
 * Gives each XPDL package version an export date kept in pm_xpdlexportdates and reports the latest
 * one. fillExportDateData reads the stored date for each version on one JDBC connection; for a
 * version without a row it inserts the current time and uses that, so a date once written stays
 * fixed on later calls. getLatestExportDate takes the maximum over the table. Both wrap SQL
 * failures in IllegalStateException and close their connection in every case.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import com.valdador.pwfl.database.DBUtils;

/**
 * Export dates of the XPDL package versions, kept in the table pm_xpdlexportdates: a version's export date is
 * the time the translations first met it in the repository, so the latest export date is that of the package
 * version put in last.
 */
@Service
public class ExportDateProviderImpl implements ExportDateProvider {

    @Override
    public void fillExportDateData(List<PackageVersion> versions) {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            // Versions are handled one after another on the same connection, and a failure stops
            // the loop, so only the versions before it carry their dates.
            for (PackageVersion version : versions) {
                Long exportDate = readExportDate(connection, version);
                if (exportDate == null) {
                    // First sighting: for example, package P version 3 with no row gets the
                    // current time in milliseconds, and the next call reads that same value back.
                    exportDate = System.currentTimeMillis();
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO pm_xpdlexportdates (packageid, packageversion, exportdate) VALUES (?, ?, ?)")) {
                        insert.setString(1, version.getPackageId());
                        insert.setLong(2, version.getVersion());
                        insert.setLong(3, exportDate);
                        insert.executeUpdate();
                    }
                }
                // The date is set on the passed object, so the caller's list is filled in place.
                version.setExportDate(new Date(exportDate));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the export dates of the XPDL packages", e);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    @Override
    public Date getLatestExportDate() {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            try (PreparedStatement statement = connection.prepareStatement("SELECT max(exportdate) FROM pm_xpdlexportdates");
                 ResultSet result = statement.executeQuery()) {
                // An aggregate without GROUP BY always returns one row, so the result of next() is
                // not checked. On an empty table max is SQL NULL and getLong gives 0, and wasNull
                // turns that into a null result rather than the epoch.
                result.next();
                long latest = result.getLong(1);
                return result.wasNull() ? null : new Date(latest);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the latest export date of the XPDL packages", e);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /**
     * Looks up the stored date of one version by package id and version number, and returns null
     * when no row exists, in which case the caller inserts one.
     */
    private Long readExportDate(Connection connection, PackageVersion version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT exportdate FROM pm_xpdlexportdates WHERE packageid = ? AND packageversion = ?")) {
            statement.setString(1, version.getPackageId());
            statement.setLong(2, version.getVersion());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        }
    }
}
