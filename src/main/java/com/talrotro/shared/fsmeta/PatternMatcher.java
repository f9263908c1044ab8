package com.talrotro.shared.fsmeta;

import com.talrotro.shared.fsmeta.model.Pattern;
import com.talrotro.shared.fsmeta.model.PatternType;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * PatternMatcher for matching a set of patterns to paths.
 *
 * <p>This class uses the platform default filesystem to match paths and patterns. This means
 * that caution must be taken when using the matchers against paths from another filesystem (especially paths from
 * Windows systems when on a Linux machine and vice versa).
 *
 */
public class PatternMatcher {

    private final List<Matcher> matchers;

    /**
     * Build a PatternMatcher from a list of fsmeta Patterns.
     *
     * @param patterns fsmeta Patterns.
     */
    public PatternMatcher(List<Pattern> patterns) {
        // Globs are compiled once per pattern here and kept in pattern order, which is the order
        // findMatchingPattern checks them in.
        matchers = patterns.stream()
                .map(p -> new Matcher(p, globsAsPathMatchers(p.getGlobs()),
                        globsAsPathMatchers(p.getExcludedGlobs())))
                .collect(Collectors.toList());
    }

    private List<PathMatcher> globsAsPathMatchers(List<String> globs) {
        FileSystem fs = FileSystems.getDefault();
        // The "glob:" prefix selects glob syntax on the default filesystem, so separators and case
        // rules follow the running platform.
        return globs.stream().map(glob -> fs.getPathMatcher("glob:" + glob)).collect(Collectors.toList());
    }

    /**
     * Tries to find the first matching fsmeta Pattern for a file with a specific Path and PatternType.
     * An empty path stands for the current directory.
     *
     * @param path path to find matching fsmeta Pattern for
     * @param type type of path
     * @return Optional with the matching Pattern, or an empty Optional if no such Pattern was found.
     */
    public Optional<Pattern> findMatchingPattern(Path path, PatternType type) {
        // The first pattern of the right type that includes the path and does not exclude it wins.
        // An exclude therefore overrides an include within the same pattern.
        for (Matcher m : matchers) {
            if (m.pattern.getType() == type && m.pathIsIncluded(path) && !m.pathIsExcluded(path)) {
                return Optional.of(m.pattern);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PatternMatcher{");
        boolean comma = false;
        for (Matcher m : matchers) {
            if (comma) sb.append(',');
            comma = true;
            sb.append(m.pattern.toString());
        }
        sb.append('}');

        return sb.toString();
    }

    private static class Matcher {
        private final Pattern pattern;
        private final List<PathMatcher> matchers;
        private final List<PathMatcher> excludedMatchers;

        Matcher(Pattern pattern, List<PathMatcher> matchers, List<PathMatcher> excludedMatchers) {
            this.pattern = pattern;
            this.matchers = matchers;
            this.excludedMatchers = excludedMatchers;
        }

        boolean pathIsIncluded(Path path) {
            // An empty path would not match a "." glob through PathMatcher, so "." among the globs
            // is checked literally to cover it. && binds tighter than ||.
            return isCurrentDirectory(path) && currentDirectoryIsIncluded() ||
                    pathMatches(matchers, path);
        }

        boolean pathIsExcluded(Path path) {
            return isCurrentDirectory(path) && currentDirectoryIsExcluded() ||
                    pathMatches(excludedMatchers, path);
        }

        private boolean currentDirectoryIsExcluded() {
            return pattern.getExcludedGlobs().contains(".");
        }

        private boolean currentDirectoryIsIncluded() {
            return pattern.getGlobs().contains(".");
        }

        /**
         * Paths.get("") is the only form treated as the current directory. Paths.get(".") has the
         * string "." and goes through the ordinary glob matchers.
         */
        private static boolean isCurrentDirectory(Path path) {
            return path.toString().isEmpty();
        }

        private static boolean pathMatches(List<PathMatcher> matchers, Path path) {
            // An empty matcher list never matches, so a pattern with no exclude globs excludes
            // nothing.
            return matchers.stream().anyMatch(matcher -> matcher.matches(path));
        }
    }
}
