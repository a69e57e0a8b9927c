/*
 * Identifies a package version by its package id and version number; the export date is a mutable
 * attachment that ExportDateProviderImpl fills in and that takes no part in equality.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.util.Date;
import java.util.Objects;

/** One version of an XPDL package in the engine's repository, with the date it was exported to the system. */
public class PackageVersion {

    private final String packageId;
    private final long version;
    private Date exportDate;

    public PackageVersion(String packageId, long version) {
        this.packageId = packageId;
        this.version = version;
    }

    public String getPackageId() {
        return packageId;
    }

    public long getVersion() {
        return version;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    /**
     * Two versions are equal when package id and version match, whatever their export dates, so a
     * version stays the same key before and after its date is filled.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PackageVersion)) {
            return false;
        }
        PackageVersion other = (PackageVersion) o;
        return packageId.equals(other.packageId) && version == other.version;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so hash-based collections agree with it.
        return Objects.hash(packageId, version);
    }
}
