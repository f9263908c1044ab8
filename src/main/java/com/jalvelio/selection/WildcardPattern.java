/*
 * Compiles each wildcard into a java.util.regex pattern once, at construction, and tests a name
 * against the list, stopping at the first full match. Literal runs are quoted, so regex
 * metacharacters such as '.' or '(' in a wildcard match only themselves. Equality and hash use the
 * source strings and case flag, not the compiled patterns.
 */
package com.jalvelio.selection;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Matches a name against any of several wildcards, where '*' stands for any run of characters and
 * '?' for one character.
 */
public final class WildcardPattern implements Pattern {
    private final List<String> patterns;
    private final boolean caseSensitive;
    private final List<java.util.regex.Pattern> compiled;

    public WildcardPattern(String... patterns) {
        // The varargs form is case-insensitive.
        this(patterns, false);
    }

    public WildcardPattern(String pattern, boolean caseSensitive) {
        this(new String[]{pattern}, caseSensitive);
    }

    public WildcardPattern(String[] patterns, boolean caseSensitive) {
        // ImmutableList.copyOf rejects a null element with NullPointerException.
        this.patterns = ImmutableList.copyOf(patterns);
        this.caseSensitive = caseSensitive;
        ImmutableList.Builder<java.util.regex.Pattern> builder = ImmutableList.builder();
        for (String pattern : patterns) {
            builder.add(compile(pattern, caseSensitive));
        }
        this.compiled = builder.build();
    }

    private static java.util.regex.Pattern compile(String wildcard, boolean caseSensitive) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        // Buffers literal characters and flushes them quoted whenever a wildcard character comes,
        // so "a.b*" becomes the quoted literal "a.b" followed by ".*".
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(java.util.regex.Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        // Flushes literal text left after the last wildcard character.
        if (literal.length() > 0) {
            regex.append(java.util.regex.Pattern.quote(literal.toString()));
        }
        // DOTALL lets '*' and '?' match line terminators too; when matching ignores case,
        // UNICODE_CASE extends the folding beyond ASCII.
        int flags = java.util.regex.Pattern.DOTALL
                | (caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);
        return java.util.regex.Pattern.compile(regex.toString(), flags);
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean isMatch(String name) {
        for (java.util.regex.Pattern pattern : compiled) {
            // matches() needs the whole name to match, so "*.txt" does not match "a.txt.bak".
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        // With an empty pattern list the loop never runs and nothing matches.
        return false;
    }

    @Override
    public void accept(PatternConverter converter) {
        converter.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WildcardPattern)) {
            return false;
        }
        WildcardPattern other = (WildcardPattern) o;
        return caseSensitive == other.caseSensitive && patterns.equals(other.patterns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(patterns, caseSensitive);
    }

    @Override
    public String toString() {
        return "WildcardPattern{" + patterns + (caseSensitive ? ", case sensitive}" : "}");
    }
}
