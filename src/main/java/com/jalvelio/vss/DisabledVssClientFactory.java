/*
 * Factory that returns a new disabled VSS client on every create call.
 */
package com.jalvelio.vss;

public class DisabledVssClientFactory implements VssClientFactory {
    @Override
    public VssClient create() {
        return new DisabledVssClient();
    }
}
