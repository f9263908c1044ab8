/*
 * Tells whether a local copy rollup was started manually or automatically.
 */
package com.jalvelio.agentservice.localcopy;

public enum LocalCopyRollupInvocationType {
    MANUAL, AUTO
}
