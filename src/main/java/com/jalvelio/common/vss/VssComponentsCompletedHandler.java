/*
 * Takes the components a backup completed, keyed by path; none ignores them and from passes each
 * call to many handlers.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.TreePath;

import java.util.Map;

public interface VssComponentsCompletedHandler {
    void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components);

    public static VssComponentsCompletedHandler none() {
        return (backupDateInSeconds, components) -> {};
    }

    public static <T extends VssComponentsCompletedHandler> VssComponentsCompletedHandler from(Iterable<T> list) {
        return (backupDateInSeconds, components) -> {
            // Read at each call, in order; a throwing handler stops those after it.
            for(VssComponentsCompletedHandler handler : list) {
                handler.backupComponentsCompleted(backupDateInSeconds, components);
            }
        };
    }
}
