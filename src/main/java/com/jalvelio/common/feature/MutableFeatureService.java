package com.jalvelio.common.feature;

import com.jalvelio.common.TreePath;

import java.io.IOException;

/**
 * A feature that remembers nodes and items the user added by hand, e.g. paths not yet present.
 */
public interface MutableFeatureService {

    void rememberNode(TreePath path) throws IOException;

    void forgetNode(TreePath path) throws IOException;

    void rememberItem(TreePath path) throws IOException;

    void forgetItem(TreePath path) throws IOException;
}
