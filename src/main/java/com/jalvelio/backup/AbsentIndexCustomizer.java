/*
 * Both methods ignore their arguments and return an empty Optional, so this customizer never adds
 * header keys or data and never rewrites index entries; an index writer given it keeps only its
 * built-in extra keys.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

public class AbsentIndexCustomizer implements IndexCustomizer {

  @Override
  public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath targetPath, Optional<IndexHeader> optionalIndexHeader) {
    return Optional.empty();
  }

  @Override
  public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader indexHeader) {
    return Optional.empty();
  }
}
