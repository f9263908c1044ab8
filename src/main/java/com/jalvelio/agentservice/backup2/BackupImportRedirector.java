/*
 * Rewrites paths during a backup import so that an entry under a mapped root is placed under that
 * root's target, while entries in the data directory keep their path.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupImportRedirector {

    private static final Logger log = LoggerFactory.getLogger(BackupImportRedirector.class);

    private final TreePath dataDirectory;
    private final Map<TreePath, TreePath> redirectionMap;

    BackupImportRedirector(TreePath dataDirectory, Map<TreePath, TreePath> redirectionMap) {
        this.dataDirectory = dataDirectory;
        this.redirectionMap = redirectionMap;
    }

    Collection<TreePath> getRoots(){
        return redirectionMap.keySet();
    }

    // Paths outside the data directory that lie under a mapped root are moved to that root's target.
    Function<TreePath, TreePath> getRedirectionFunction(){
        return (input) ->
        {
            // Anything already inside the data directory is returned unchanged, even if it also
            // lies under a mapped root.
            if (!input.startsWith(dataDirectory)) {
                // Roots are tried in the map's iteration order and the first root the path starts
                // with wins, so overlapping roots depend on that order.
                for (Map.Entry<TreePath, TreePath> redir : redirectionMap.entrySet()) {
                    if (input.startsWith(redir.getKey())) {
                        // Drops the root's leading elements and keeps the rest: a five-element
                        // path under a two-element root keeps its last three elements, which are
                        // appended to the target.
                        TreePath relative = input.subPath(redir.getKey().getElementCount(), input.getElementCount());
                        TreePath target = redir.getValue().append(relative);
                        log.debug("Redirect " + input + " -> " + target);
                        return target;
                    }
                }
            }
            return input;
        };
    }
}
