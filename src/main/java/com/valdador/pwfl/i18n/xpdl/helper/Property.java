package com.valdador.pwfl.i18n.xpdl.helper;

import java.util.Objects;
import java.util.Optional;

import com.valdador.pwfl.i18n.xpdl.PackageVersion;

/**
 * One line of a translation file: key and value, possibly commented out, with the package version it comes
 * from (empty for a line that no package gives).
 */
public class Property {

    private final String key;
    private String value;
    private Boolean commented = false;
    private final Optional<PackageVersion> packageVersion;

    public Property(String key, String value, Optional<PackageVersion> packageVersion) {
        this.key = key;
        this.value = value;
        this.packageVersion = packageVersion;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getCommented() {
        return commented;
    }

    public void setCommented(Boolean commented) {
        this.commented = commented;
    }

    public Optional<PackageVersion> getPackageVersion() {
        return packageVersion;
    }

    /** A copy of this line. */
    public Property snapshot() {
        Property copy = new Property(key, value, packageVersion);
        copy.setCommented(commented);
        return copy;
    }

    /** A hash of all fields, so that equal lines of the same origin share it. */
    public int hashCodeAll() {
        return Objects.hash(key, value, commented, packageVersion);
    }
}
