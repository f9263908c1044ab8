/*
 * Restore outcomes, each paired with a fixed integer code returned by getCode.
 */
package com.jalvelio.cloud;

enum RestoreAnalysisType {
    SUCCESS(1),
    FAILED(2),
    CANCELLED(3);

    private final int code;

    RestoreAnalysisType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
