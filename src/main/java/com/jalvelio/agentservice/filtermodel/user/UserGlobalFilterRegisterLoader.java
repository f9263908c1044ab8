/*
 * Turns a UserExclusionsModel into a UserGlobalFilterRegister holding at most one file-name
 * filter, at most one time filter, and any number of folder-name filters. Each kind is built on
 * its own, and the case-sensitivity flag given at construction applies to every pattern.
 */
package com.jalvelio.agentservice.filtermodel.user;

import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * Builds the global filter register from the user's exclusions. A kind of exclusion that is
 * disabled or empty gives no filter.
 */
public class UserGlobalFilterRegisterLoader {
    private final boolean caseSensitive;
    private final UserExclusionsModel model;

    public UserGlobalFilterRegisterLoader(boolean caseSensitive, UserExclusionsModel model) {
        this.caseSensitive = caseSensitive;
        // A null model fails here rather than inside load.
        this.model = Preconditions.checkNotNull(model, "model");
    }

    public UserGlobalFilterRegister load() {
        // Each call builds a new register from the model's current values.
        return new UserGlobalFilterRegister(loadItemNameFilter(), loadItemTimeFilter(), loadNodeNameFilters());
    }

    /**
     * All file patterns go into one filter, such as *.tmp;*.bak.
     */
    private Optional<ItemNameFilter> loadItemNameFilter() {
        List<String> patterns = model.getFileExclusions();
        if (!model.isFileExclusionsEnabled() || patterns == null || patterns.isEmpty()) {
            return Optional.empty();
        }
        // All patterns share one WildcardPattern, so a file matching any of them is excluded.
        return Optional.of(new ItemNameFilter(new WildcardPattern(patterns.toArray(new String[0]), caseSensitive)));
    }

    /**
     * Files last modified before the date are excluded.
     */
    private Optional<ItemTimeFilter> loadItemTimeFilter() {
        if (!model.isFileExclusionsBeforeDateEnabled()) {
            return Optional.empty();
        }
        // Enabled with no date still gives no filter; the date is passed as epoch milliseconds.
        return model.getExcludeFilesBeforeDate().map(date -> new ItemTimeFilter(date.toEpochMilli()));
    }

    /**
     * One filter per folder pattern.
     */
    private Iterable<NodeNameFilter> loadNodeNameFilters() {
        List<String> patterns = model.getFolderExclusions();
        // An enabled but empty list passes this check and simply yields no filters.
        if (!model.isFolderExclusionsEnabled() || patterns == null) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<NodeNameFilter> filters = ImmutableList.builder();
        for (String pattern : patterns) {
            // Each pattern, including an empty string, gets its own filter: [Temp, Cache] gives
            // two.
            filters.add(new NodeNameFilter(new WildcardPattern(pattern, caseSensitive)));
        }
        return filters.build();
    }
}
