/*
 * Parses one exclusion string into a directory path, a file name and flags for rooting, recursion
 * and wildcards. parse strips a trailing " /s" to mark recursion, resolves special strings, then
 * splits at the last backslash. Strings without a backslash, or non-special paths with * or ? in
 * the directory part, are logged and returned as empty. Instances are immutable and built only by
 * parse.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.google.common.base.CharMatcher;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
class WindowsFilesNotToBackupSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsFilesNotToBackupSpec.class);
    /**
     * Matches either wildcard character; used both to reject wildcards in the directory part and
     * to set the wildcard flag from the file name.
     */
    private static final CharMatcher WildcardMatcher = CharMatcher.anyOf("*?");

    private final boolean rooted;
    private final boolean recursive;
    private final String path;
    private final String fileName;
    private final boolean wildcard;

    private WindowsFilesNotToBackupSpec(boolean rooted, boolean recursive, String path, String fileName, boolean wildcard) {
        this.rooted = rooted;
        this.recursive = recursive;
        this.path = path;
        this.fileName = fileName;
        this.wildcard = wildcard;
    }

    boolean isRooted() {
        return rooted;
    }

    boolean isRecursive() {
        return recursive;
    }

    String getPath() {
        return path;
    }

    String getFileName() {
        return fileName;
    }

    boolean hasWildcard() {
        return wildcard;
    }

    @Override
    public String toString() {
        return "Spec{" +
                "rooted=" + rooted +
                ", recursive=" + recursive +
                ", path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", wildcard='" + wildcard + '\'' +
                '}';
    }

    public static Optional<WindowsFilesNotToBackupSpec> parse(String specification,
                                                              SpecialStringResolver specialStringResolver,
                                                              StringResource stringResource) {
        if (specification == null) {
            return Optional.empty();
        }

        // Rooting is decided on the raw string before resolution: anything not starting with a
        // backslash counts as rooted.
        boolean rooted = !specification.startsWith("\\");
        boolean recursive = specification.endsWith(" /s");
        // Dropping three characters removes exactly the space, slash and s; e.g. \Temp\* /s
        // becomes \Temp\* with recursive set.
        String fullPath = recursive ? specification.substring(0, specification.length() - 3) : specification;

        // Resolution happens before the backslash check, so the split below works on the resolved
        // text.
        fullPath = specialStringResolver.resolve(fullPath);

        if (!fullPath.contains("\\")) {
            LOGGER.info(stringResource.format("encountered.invalid.windows.exclusion.specification.0", new Object[]{specification}));
            return Optional.empty();
        }
        // Splitting at the last backslash: C:\Windows\Temp\*.tmp gives path C:\Windows\Temp and
        // file name *.tmp, while \pagefile.sys gives an empty path.
        int lastIndex = fullPath.lastIndexOf('\\');
        String path = fullPath.substring(0, lastIndex);
        String fileName = fullPath.substring(lastIndex + 1);

        // wildcards are only allowed in the file name part
        if (!SpecialPath.isSpecialPath(path) && WildcardMatcher.matchesAnyOf(path)) {
            LOGGER.info(stringResource.format("encountered.invalid.windows.exclusion.specification.0", new Object[]{specification}));
            return Optional.empty();
        }

        // The wildcard flag looks only at the file name, since a directory part with * or ? either
        // was rejected above or belongs to a special path.
        return Optional.of(new WindowsFilesNotToBackupSpec(rooted, recursive, path, fileName, WildcardMatcher.matchesAnyOf(fileName)));
    }

}
