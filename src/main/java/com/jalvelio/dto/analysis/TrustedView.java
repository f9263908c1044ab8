package com.jalvelio.dto.analysis;

/**
 * Jackson view for the analysis report: properties tagged with it (paths, host and account) are written only for trusted, non-anonymous reports.
 */
public final class TrustedView {

    private TrustedView() {
    }
}
