/*
 * Recognises UNC share roots such as \\server\share and turns them into tree paths named by server
 * and share. isNetworkPath checks only for the leading double backslash and excludes \\?\ paths.
 * isNetworkShare also requires exactly one separator after the server name. toNetworkSharePath
 * splits a checked string at that separator.
 */
package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;

public class NetworkPath extends TreePath {

    private final String serverName;
    private final String shareName;

    NetworkPath(boolean caseSensitive, TreePath parent, String serverName, String shareName) {
        // The node name is rebuilt with backslashes, so \\srv/share becomes \\srv\share.
        super(caseSensitive, parent, "\\\\" + serverName + '\\' + shareName);
        this.serverName = serverName;
        this.shareName = shareName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getShareName() {
        return shareName;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public static NetworkPath toNetworkSharePath(TreePathFactory pathFactory, String path) {
        return toNetworkSharePath(path, pathFactory.isCaseSensitive());
    }

    public static NetworkPath toNetworkSharePath(String path, boolean isCaseSensitive) {
        checkNotNull(path, "path");
        checkArgument(isNetworkShare(path), "not a valid network share path");
        // For example, \\srv\share\ is trimmed to \\srv\share, whose last separator is at index 5,
        // giving server srv and share share.
        path = trimTrailingSlashes(path);
        int delimiterIndex = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        String serverName = path.substring(2, delimiterIndex);
        String shareName = path.substring(delimiterIndex + 1);
        return new NetworkPath(isCaseSensitive, null, serverName, shareName);
    }

    public static NetworkPath toNetworkSharePath(String serverName, String shareName, boolean isCaseSensitive) {
        return new NetworkPath(isCaseSensitive, null, serverName, shareName);
    }

    public static boolean isNetworkShare(String path) {
        if (!isNetworkPath(path)) {
            return false;
        }

        path = trimTrailingSlashes(path);
        int backslashIndex = path.indexOf('\\', 2);
        // Only one trailing separator was trimmed, so \\srv\share\\ fails here. After a backslash
        // the share must be non-empty, with no further backslash and no forward slash: \\srv\share
        // passes, \\srv\share\dir does not.
        if (backslashIndex > 2) {
            return path.length() - 1 != backslashIndex &&
                    backslashIndex == path.lastIndexOf('\\') &&
                    path.indexOf('/') < 0;
        }
        //if no server-share backslash separator exists then check for forward slashes
        int slashIndex = path.indexOf("/");
        // Without a backslash after the server, exactly one forward slash must separate server and
        // share, as in \\srv/share.
        return slashIndex > 2 &&
                path.length() - 1 != slashIndex && slashIndex == path.lastIndexOf('/');
    }

    public static boolean isNetworkShare(TreePath treePath) {
        return !treePath.isEmpty() && isNetworkShare(treePath.getFullPath(File.separator));
    }

    private static String trimTrailingSlashes(String path) {
        if (path.endsWith("\\") || path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static boolean isNetworkPath(String rootName) {
        return rootName.startsWith("\\\\") && !SpecialPath.isSpecialPath(rootName);
    }

    public static boolean isNetworkPath(TreePath path) {
        return !path.isEmpty() && isNetworkPath(path.getRoot().getName());
    }
}
