package com.talrotro.shared.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Expands a token in an entry into one entry for each replacement value, e.g. "%Drives%\Temp"
 * with drives C: and D: gives "C:\Temp" and "D:\Temp". The values are read once, when built, so
 * the expander can be used for any number of entries.
 */
public class RegexExpander {

    private final Pattern pattern;
    private final List<String> expansions;

    public RegexExpander(Pattern pattern, Stream<String> expansionSequence) {
        this.pattern = pattern;
        this.expansions = expansionSequence.collect(Collectors.toList());
    }

    /**
     * An entry without the token, or with no values to put in, comes back unchanged.
     */
    public Stream<String> expandAsStream(String entry) {
        if (expansions.isEmpty() || !pattern.matcher(entry).find()) {
            return Stream.of(entry);
        }
        return expansions.stream().map(value -> pattern.matcher(entry).replaceAll(Matcher.quoteReplacement(value)));
    }
}
