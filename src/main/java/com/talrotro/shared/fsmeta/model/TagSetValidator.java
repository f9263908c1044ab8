package com.talrotro.shared.fsmeta.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class TagSetValidator {

    private TagSetValidator() {
    }

    /**
     * Checks a set of tags for conflicting tags. Two or more tags are considered to be in conflict
     * when they share a common prefix. The prefix is always characters up to the first occurrence
     * of the underscore character '_'. If there is no underscore, the entire tag is considered to
     * be the prefix.
     *
     * @param tags the tags to check
     * @param <T>  the type of tags
     * @throws IllegalArgumentException if {@code tags} contains any conflicting tags.
     */
    public static <T extends Enum<T>> void checkForConflictingTags(Set<T> tags)
            throws IllegalArgumentException {
        // An empty set yields no groups and never throws. A null set fails in the loop with a
        // NullPointerException.
        Map<String, Set<T>> tagsByPrefix = mapByPrefix(tags);
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, Set<T>> entry : tagsByPrefix.entrySet()) {
            // A prefix holding one tag is not a conflict. Only groups of two or more are reported.
            if (entry.getValue().size() > 1) {
                String conflict = "[" + entry.getValue().stream()
                        .map(t -> t.name().toLowerCase())
                        .collect(Collectors.joining(", ")) + "]";
                // Every conflicting group is gathered before throwing, so one exception lists all
                // of them, e.g. "Conflicting tags: [foo, foo_bar]".
                if (msg.length() > 0) {
                    msg.append(", ");
                }
                msg.append(conflict);
            }
        }
        if (msg.length() > 0) {
            throw new IllegalArgumentException("Conflicting tags: " + msg.toString());
        }
    }

    private static <T extends Enum<T>> Map<String, Set<T>> mapByPrefix(Set<T> tags) {
        Map<String, Set<T>> tagsByPrefix = new HashMap<>();
        for (T t : tags) {
            // Prefixes are compared in lower case: FOO_BAR and FOO both give "foo", so they
            // conflict.
            String prefix = t.name().toLowerCase();
            int underscore = prefix.indexOf('_');
            if (underscore >= 0) {
                prefix = prefix.substring(0, underscore);
            }
            Set<T> tagsForPrefix = tagsByPrefix.get(prefix);
            if (null == tagsForPrefix) {
                // EnumSet.of returns a mutable set, which the add below relies on. It iterates in
                // declaration order, so names inside one bracket follow the enum, while group
                // order follows the HashMap.
                tagsForPrefix = EnumSet.of(t);
                tagsByPrefix.put(prefix, tagsForPrefix);
            } else {
                tagsForPrefix.add(t);
            }
        }
        return tagsByPrefix;
    }
}
