/*
 * Contract for a check run over items: initialise it with mount-point redirections, get an
 * ItemCheck per item path, read the verdict from completeCheck, then release it.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;

import java.util.Collection;
import java.util.Map;

public interface VssComponentCheck {

    void initialise(
            Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap);

    ItemCheck getItemCheck(TreePath itemPath);
    boolean completeCheck();

    void release();

    /**
     * Combines several checks into one.
     */
    static VssComponentCheck fromCollection(Collection<VssComponentCheck> vssComponentChecks) {
        return new VssComponentCheckList(vssComponentChecks);
    }

    static VssComponentCheck empty() {
        return new EmptyVssComponentCheck();
    }
}
