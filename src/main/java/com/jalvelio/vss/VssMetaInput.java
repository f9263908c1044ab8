/*
 * Source of metadata: lists the stored paths and reads the raw bytes at one path.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;

import java.io.IOException;
import java.util.Set;

public interface VssMetaInput {
    Set<TreePath> listMeta() throws IOException;
    byte[] readMeta(TreePath path) throws IOException;
}
