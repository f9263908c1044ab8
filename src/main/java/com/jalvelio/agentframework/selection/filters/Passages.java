package com.jalvelio.agentframework.selection.filters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The wildcard patterns of a filter definition ("*.doc;*.txt"): '*' is any run of characters,
 * '?' one character; names are matched ignoring case. A name passes when any pattern matches.
 */
public class Passages {
    private final List<String> patterns = new ArrayList<>();
    private final List<Pattern> compiled = new ArrayList<>();

    public Passages(String definition) {
        if (definition == null) {
            return;
        }
        StringTokenizer tokens = new StringTokenizer(definition, ";");
        while (tokens.hasMoreTokens()) {
            String p = tokens.nextToken().trim();
            if (!p.isEmpty()) {
                patterns.add(p);
                compiled.add(toRegex(p));
            }
        }
    }

    private static Pattern toRegex(String wildcard) {
        StringBuilder sb = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Matches the name part of the given path. */
    public boolean canPass(String file) {
        if (file == null) {
            return false;
        }
        String name = new File(file).getName();
        for (Pattern p : compiled) {
            if (p.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    /** The patterns as a filter for directory listings. */
    public NativeFilenameFilter getFilenameFilter() {
        return new NativeFilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return canPass(name);
            }

            @Override
            public boolean isCombinedFilter() {
                return patterns.size() > 1;
            }

            @Override
            public String getNativeFilter() {
                return String.join(";", patterns);
            }
        };
    }
}
