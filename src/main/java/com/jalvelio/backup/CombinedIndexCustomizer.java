/*
 * Combines a list of index customizers into one. Header customizers are gathered into a
 * CombinedIndexHeaderCustomizer, and entry rewrite functions are chained so each entry passes
 * through every present function in list order. Customizers that return an empty Optional are
 * skipped, and an empty result is returned when none contributes.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class CombinedIndexCustomizer implements IndexCustomizer {
    private final ImmutableList<IndexCustomizer> rewriters;

    public CombinedIndexCustomizer(ImmutableList<IndexCustomizer> rewriters) {
        this.rewriters=rewriters;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint, Optional<IndexHeader> previousIndexHeader) {
        final List<IndexHeaderCustomizer> customizers=Lists.newArrayList();
        for(IndexCustomizer rewriter: rewriters) {
            final Optional<IndexHeaderCustomizer> customizer=rewriter.createIndexHeaderCustomizer(mountPoint, previousIndexHeader);
            if(customizer.isPresent()) customizers.add(customizer.get());
        }
        // With no customizer present the result is empty, not a combined customizer with no
        // members.
        if(customizers.isEmpty()) return Optional.empty();
        return Optional.of(new CombinedIndexHeaderCustomizer(ImmutableList.copyOf(customizers)));
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header) {
        final List<Function<IndexEntry, IndexEntry>> functions=Lists.newArrayList();
        for(IndexCustomizer rewriter: rewriters) {
            final Optional<Function<IndexEntry, IndexEntry>> function=rewriter.createRewriteFunction(header);
            if(function.isPresent()) functions.add(function.get());
        }
        if(functions.isEmpty()) return Optional.empty();
        Function<IndexEntry, IndexEntry> function=functions.get(0);
        // Functions.compose(g, f) applies f first, so with present functions f0, f1, f2 an entry e
        // maps to f2(f1(f0(e))); a single present function is returned unwrapped.
        for(int i=1;i<functions.size();i++) {
            function=Functions.compose(functions.get(i), function);
        }
        return Optional.of(function);
    }
}
