package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.files.Node;

import java.util.OptionalInt;

/**
 * Source of node data for the loader service; containers also report its read-only flag.
 */
interface FilesUiFilesRequester {

    boolean isReadOnly();

    /**
     * Requests the node data for the given path.
     *
     * @param id  optional node id.
     * @param nodePath to request.
     * @return requested node.
     */
    Node request(OptionalInt id, TreePath nodePath);
}
