/*
 * Looks up groups of item name filters by their registered name.
 */
package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.selection.ItemNameFilter;

public interface ItemNameFilterRegister {
    Iterable<String> getFilterNames();

    Iterable<ItemNameFilter> getFilter(String filterName);
}
