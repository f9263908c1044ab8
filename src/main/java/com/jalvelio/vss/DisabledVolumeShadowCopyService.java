/*
 * Supplies VSS clients for when shadow copies are off. It reports itself unsupported, and both
 * factory methods return a new client whose models and lists are empty.
 */
package com.jalvelio.vss;

import com.jalvelio.common.StringResource;

public class DisabledVolumeShadowCopyService implements VolumeShadowCopyService {
    @Override
    public String getName() {
        return "disabled";
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public VssClient createClient(StringResource strRes) {
        // The string resource is ignored because the disabled client reports nothing.
        return new DisabledVssClient();
    }

    @Override
    public VssClient createIssueIgnoringClient() {
        // This is the same kind of client as createClient returns, since the disabled client has
        // no issues to ignore.
        return new DisabledVssClient();
    }
}
