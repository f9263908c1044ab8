/*
 * Shows the meta files under a snapshot root path as paths relative to that root: listing keeps
 * paths below the root and strips its elements, reading puts them back.
 */
package com.jalvelio.common.meta;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.VssMetaInput;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

public class VssMetaInputAdapter implements VssMetaInput {

    private final TreePath vssRootPath;
    private final MetaInput metaInput;

    public VssMetaInputAdapter(TreePath vssRootPath, MetaInput metaInput) {
        this.vssRootPath = vssRootPath;
        this.metaInput = metaInput;
    }

    @Override
    public Set<TreePath> listMeta() throws IOException {
        // With root [A, B], path [A, B, c, d] is listed as [c, d], and reading [c, d] reads [A, B,
        // c, d].
        return metaInput.listMeta().stream()
                .filter(vssRootPath::isAncestorOf)
                .map(p -> p.subPath(vssRootPath.getElementCount(), p.getElementCount()))
                .collect(Collectors.toSet());
    }

    @Override
    public byte[] readMeta(TreePath path) throws IOException {
        return metaInput.readMeta(vssRootPath.append(path));
    }
}
