package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Objects;

/**
 * Makes {@link TreePath}s of one case sensitivity, from names or by parsing a path string with
 * either separator.
 */
public class TreePathFactory {

    private static final String GLOBALROOT = "GLOBALROOT\\";

    private final boolean caseSensitive;

    public TreePathFactory(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** The path of the given names; none gives the empty path. */
    public TreePath create(String... names) {
        return new TreePath(caseSensitive).append(names);
    }

    public TreePath create(Iterable<String> names) {
        TreePath path = new TreePath(caseSensitive);
        for (String name : names) {
            path = path.append(name);
        }
        return path;
    }

    /**
     * Splits at '\' and '/'. A leading separator gives an empty root name ("/usr" is "" then "usr"),
     * \\server\share is one root, and so is a \\?\ special root such as \\?\Volume{...} or
     * \\?\GLOBALROOT\Device\HarddiskVolume1. Empty names between separators are dropped. A network path
     * without a share throws IllegalTreePathFormatException.
     */
    public TreePath parse(String path) {
        checkNotNull(path, "path");
        TreePath result = new TreePath(caseSensitive);
        String rest = path;
        if (SpecialPath.isSpecialPath(path)) {
            String afterPrefix = path.substring(SpecialPath.getPrefix().length());
            int rootElements = afterPrefix.regionMatches(true, 0, GLOBALROOT, 0, GLOBALROOT.length()) ? 3 : 1;
            int end = 0;
            for (int i = 0; i < rootElements && end >= 0; i++) {
                end = indexOfSeparator(afterPrefix, i == 0 ? 0 : end + 1);
            }
            String root = end < 0 ? afterPrefix : afterPrefix.substring(0, end);
            result = result.append(SpecialPath.getPrefix() + root);
            rest = end < 0 ? "" : afterPrefix.substring(end);
        } else if (NetworkPath.isNetworkPath(path)) {
            int serverEnd = indexOfSeparator(path, 2);
            int shareEnd = serverEnd < 0 ? -1 : indexOfSeparator(path, serverEnd + 1);
            String share = shareEnd < 0 ? path : path.substring(0, shareEnd);
            if (serverEnd <= 2 || !NetworkPath.isNetworkShare(share)) {
                throw new IllegalTreePathFormatException("network path without server and share: " + path);
            }
            result = NetworkPath.toNetworkSharePath(share, caseSensitive);
            rest = shareEnd < 0 ? "" : path.substring(shareEnd);
        } else if (!path.isEmpty() && isSeparator(path.charAt(0))) {
            result = result.append("");
        }
        for (String name : rest.split("[\\\\/]")) {
            if (!name.isEmpty()) {
                result = result.append(name);
            }
        }
        return result;
    }

    private static boolean isSeparator(char c) {
        return c == '\\' || c == '/';
    }

    private static int indexOfSeparator(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (isSeparator(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TreePathFactory && ((TreePathFactory) o).caseSensitive == caseSensitive;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(caseSensitive);
    }
}
