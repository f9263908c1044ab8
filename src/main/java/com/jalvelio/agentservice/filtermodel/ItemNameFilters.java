/*
 * Holds named groups of wildcard name filters, built from a comma-separated name=pattern list or
 * from a Properties set. Each name maps to a one-element list holding a filter whose ID comes from
 * its own FilterIdFactory.create() call and whose patterns are the value split on semicolons.
 * Lookups reject unknown names.
 */
package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.text.StringUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Register of item name filters.
 */
public class ItemNameFilters implements ItemNameFilterRegister {
    private final Map<String, Iterable<ItemNameFilter>> filters;

    private ItemNameFilters(Map<String, Iterable<ItemNameFilter>> filters) {
        this.filters = filters;
    }

    @Override
    public Iterable<String> getFilterNames() {
        return this.filters.keySet();
    }

    @Override
    public Iterable<ItemNameFilter> getFilter(String filterName) {
        Preconditions.checkNotNull(filterName);

        Iterable<ItemNameFilter> result = this.filters.get(filterName);

        // Unknown names throw NullPointerException instead of returning an empty group.
        Preconditions.checkNotNull(result, "unknown filter", filterName);
        return result;
    }

    /**
     * Creates an {@code ItemNameFilters} instance from their CSV form.
     *
     * @param csv the filters CSV string starting from the first letters of the line.
     * @param filterIdFactory the factory for the filter IDs.
     * @return the new instance.
     */
    public static ItemNameFilters fromCsv(String csv, FilterIdFactory filterIdFactory) {
        // Surrounding whitespace and a trailing comma are removed first, so blank input yields an
        // empty register.
        String safeCsv = StringUtils.trimTrailingComma(csv.trim());
        Map<String, Iterable<ItemNameFilter>> map = new HashMap<>();
        if (!safeCsv.isEmpty()) {
            for (String entry : StringUtils.parseCsv(safeCsv)) {
                // Each entry must contain '=': the split is at the first one, so a=b=c names a
                // with pattern b=c, while no '=' makes substring throw.
                int i = entry.indexOf('=');

                String name = entry.substring(0, i);
                String pattern = entry.substring(i + 1);

                List<ItemNameFilter> itemNameFilters = new ArrayList<>();
                // The value a;b gives patterns a and b; String.split drops trailing empty strings,
                // so a; gives just a.
                itemNameFilters.add(new ItemNameFilter(
                        filterIdFactory.create(),
                        new WildcardPattern(pattern.split(";"), false),
                        true));

                // A repeated name overwrites the earlier entry.
                map.put(name, itemNameFilters);
            }
        }

        return new ItemNameFilters(map);
    }

    static ItemNameFilters fromProperties(Properties properties, FilterIdFactory filterIdFactory) {
        Map<String, Iterable<ItemNameFilter>> map = new HashMap<>();
        // Every key and value must be a String; the casts below throw ClassCastException
        // otherwise.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {

            List<ItemNameFilter> itemNameFilters = new ArrayList<>();
            String pattern = (String) entry.getValue();
            itemNameFilters.add(new ItemNameFilter(
                    filterIdFactory.create(),
                    new WildcardPattern(pattern.split(";"), false),
                    true));

            map.put((String) entry.getKey(), itemNameFilters);
        }
        return new ItemNameFilters(map);
    }
}
