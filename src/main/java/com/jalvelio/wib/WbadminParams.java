/*
 * Holds the argument words each option adds after wbadmin start; ALL_CRITICAL gives wbadmin start
 * backup -allCritical.
 */
package com.jalvelio.wib;

/**
 * A collection of common wbadmin parameters.
 */
enum WbadminParams {
    ALL_CRITICAL("backup", "-allCritical");

    private final String[] params;

    private WbadminParams(final String... params) {
        this.params = params;
    }

    public String[] getParams() {
        return params;
    }
}
