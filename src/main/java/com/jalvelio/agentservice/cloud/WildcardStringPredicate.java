package com.jalvelio.agentservice.cloud;

import java.util.function.Predicate;

/**
 * Matches a whole string against a pattern where '*' is any run of characters, including none, and
 * '?' is exactly one character; there is no escaping. Case-insensitive mode lowercases both sides.
 */
class WildcardStringPredicate implements Predicate<String> {

    private final char[] pattern;
    private final boolean caseSensitive;

    WildcardStringPredicate(String pattern, boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        this.pattern = caseSensitive ? pattern.toCharArray() : pattern.toLowerCase().toCharArray();
    }

    @Override
    public boolean test(String s) {
        return test(caseSensitive ? s.toCharArray() : s.toLowerCase().toCharArray(), 0, 0);
    }

    private boolean test(char[] s, int si, int pi) {
        while (!(si == s.length && pi == pattern.length)) {
            if (pi == pattern.length) {
                // If the pattern runs out without exhausting the string, then it fails
                return false;
            } else if (si == s.length) {
                // If the string runs out without exhausting the pattern, then the pattern must end in 0 or more '*'
                return patternEndsInStars(pi);
            } else if ('*' == pattern[pi]) {
                // If the pattern contains '*' then we'll need to get recursive
                for (int i = si; i <= s.length; i++) {
                    // Each candidate i lets the star absorb s[si..i), including all remaining
                    // characters when i equals s.length. Several stars backtrack, so cost grows
                    // with their count.
                    if (test(s, i, pi + 1)) {
                        // We found a path where it works
                        return true;
                    }
                }
                // Nothing worked
                return false;
            } else if (pattern[pi] == '?' || pattern[pi] == s[si]) {
                // The current character matches, so if the entire rest of the string matches we'll know
                si++;
                pi++;
            } else {
                // There are no remaining strategies, so it doesn't match
                return false;
            }
        }
        // The pattern matches
        return true;
    }

    private boolean patternEndsInStars(int pi) {
        for (int i = pi; i < pattern.length; i++) {
            if (pattern[i] != '*') {
                return false;
            }
        }
        return true;
    }
}
