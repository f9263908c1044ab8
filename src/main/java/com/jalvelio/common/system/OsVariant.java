package com.jalvelio.common.system;

/**
 * The operating system distribution. UNKNOWN stands for any other system, whose name the JVM
 * reports.
 */
public enum OsVariant {
    UBUNTU("Ubuntu"),
    CENTOS("CentOS"),
    RHEL("Red Hat Enterprise Linux"),
    SUSE("SUSE Linux Enterprise Server"),
    UNKNOWN(System.getProperty("os.name"));

    private final String fullName;

    OsVariant(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }
}
