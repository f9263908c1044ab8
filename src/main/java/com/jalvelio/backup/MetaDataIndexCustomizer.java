/*
 * Supplies an IndexCustomizer that moves index entries from a previous metadata path to a new one.
 * create returns this customizer only when a previous path is present, and an
 * AbsentIndexCustomizer otherwise. The customizer never customises the index header and returns a
 * RewritePathFunction built from the two paths whatever header it is given.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.RewritePathFunction;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

public class MetaDataIndexCustomizer implements IndexCustomizer {

  private final TreePath previousMetaPath;
  private final TreePath metaPath;

  public MetaDataIndexCustomizer(final TreePath previousMetaPath, final TreePath metaPath) {
    super();
    this.previousMetaPath = previousMetaPath;
    this.metaPath = metaPath;
  }

  @Override
  public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(final TreePath mountPoint,
    final Optional<IndexHeader> previousIndexHeader) {
    return Optional.empty();
  }

  @Override
  public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(final IndexHeader header) {
    return Optional.of(new RewritePathFunction(previousMetaPath, metaPath));
  }

  public static IndexCustomizer create(final Optional<TreePath> previousMetaPath, final TreePath metaPath) {
    return previousMetaPath.isPresent() ? new MetaDataIndexCustomizer(previousMetaPath.get(), metaPath) : new AbsentIndexCustomizer();
  }


}
