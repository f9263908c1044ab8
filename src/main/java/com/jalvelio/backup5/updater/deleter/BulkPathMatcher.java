package com.jalvelio.backup5.updater.deleter;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code PathMatcher} that matches if any one of a collection of delegate matchers matches.
 */
class BulkPathMatcher implements PathMatcher
{
    private final List<PathMatcher> matchers = new ArrayList<>();

    /**
     * Empty until add is called; with no delegates, matches returns false for every path.
     */
    void add(PathMatcher m)
    {
        matchers.add(m);
    }

    /**
     * True as soon as any delegate matches, so later delegates are not consulted.
     */
    @Override
    public boolean matches(Path path)
    {
        return matchers.stream()
                       .anyMatch(m -> m.matches(path));
    }
}
