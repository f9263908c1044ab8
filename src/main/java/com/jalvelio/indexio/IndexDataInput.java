/*
 * Extends byte-level input with readers for index structures: tree paths built through a factory,
 * and extra maps decoded against a key cache. It also skips extra maps or raw byte runs.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.DataInput;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

public interface IndexDataInput extends DataInput {
    TreePath readTreePath(TreePathFactory treePathFactory) throws IOException;
    ExtraMap readExtraMap(ExtraMapCache extraMapCache) throws IOException;
    void skipExtraMap() throws IOException;
    void skip(int length) throws IOException;
}
