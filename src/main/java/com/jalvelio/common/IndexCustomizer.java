/*
 * Declares two optional hooks: a header customizer for a tree root and its possible existing
 * header, and an entry-rewrite function chosen per header.
 */
package com.jalvelio.common;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

public interface IndexCustomizer {

	Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath root, Optional<IndexHeader> indexHeader);

	Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader indexHeader);
}
