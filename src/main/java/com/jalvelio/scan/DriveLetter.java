package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * A Windows drive letter such as "C:".
 */
public final class DriveLetter {
    private final char letter;

    private DriveLetter(char letter) {
        this.letter = Character.toUpperCase(letter);
    }

    /**
     * True for a bare drive letter: one ASCII letter followed by a colon, e.g. "c:".
     */
    public static boolean pathRepresentsDriveLetter(String path) {
        return path != null && path.length() == 2 && path.charAt(1) == ':'
                && ((path.charAt(0) >= 'A' && path.charAt(0) <= 'Z') || (path.charAt(0) >= 'a' && path.charAt(0) <= 'z'));
    }

    public static DriveLetter of(String path) {
        Preconditions.checkArgument(pathRepresentsDriveLetter(path), "not a drive letter: %s", path);
        return new DriveLetter(path.charAt(0));
    }

    /**
     * The drive letters among the names of the given paths, in order.
     */
    public static Stream<DriveLetter> streamFrom(Collection<TreePath> paths) {
        return paths.stream().map(TreePath::getName).filter(DriveLetter::pathRepresentsDriveLetter).map(DriveLetter::of);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveLetter && ((DriveLetter) o).letter == letter;
    }

    @Override
    public int hashCode() {
        return letter;
    }

    @Override
    public String toString() {
        return letter + ":";
    }
}
