package com.jalvelio.common.meta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.function.Supplier;

/**
 * A source for {@link MetaDataItem}s.
 */
public interface MetaDataItemsSource {

  /** Returns the {@link MetaDataItem}s of this source */
  Iterable<MetaDataItem> getMetaDataItems();

  /** Returns a source for {@link MetaDataItem}s which contains no data */
  static MetaDataItemsSource empty() {
    return Collections::emptyList;
  }

  /** Returns a source for {@link MetaDataItem}s which contains a constant array of data */
  static MetaDataItemsSource constant(MetaDataItem... items) {
    // The array is copied once here, so later changes to it don't reach the source. A null element
    // makes the copy throw.
    ImmutableList<MetaDataItem> list = ImmutableList.copyOf(items);
    return () -> list;
  }

  /** Returns a source whose single item is obtained from the supplier on every request */
  static MetaDataItemsSource lazy(Supplier<MetaDataItem> item) {
    // The supplier is called again on every request; its result is not cached.
    return () -> Collections.singletonList(item.get());
  }

  static MetaDataItemsSource constant(Iterable<MetaDataItem> items) {
    ImmutableList<MetaDataItem> list = ImmutableList.copyOf(items);
    return () -> list;
  }

  /** Returns a source for {@link MetaDataItem}s which concatenates this source with another */
  default MetaDataItemsSource concat(MetaDataItemsSource other) {
    // Both sources are asked each time the result is requested, and the concatenation is a lazy
    // view over their items.
    return () -> Iterables.concat(getMetaDataItems(), other.getMetaDataItems());
  }
}
