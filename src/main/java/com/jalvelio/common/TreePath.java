package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * An immutable path of named elements, e.g. the root "C:" then "Windows" then "System32". A path
 * knows whether its names compare case sensitively. The empty path has no elements.
 */
public class TreePath implements Comparable<TreePath> {

    private final boolean caseSensitive;
    private final TreePath parent;
    private final String name;
    private final int elementCount;

    /** The empty path. */
    TreePath(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        this.parent = null;
        this.name = null;
        this.elementCount = 0;
    }

    /** The path of parent with name appended; a null or empty parent makes name the root. */
    TreePath(boolean caseSensitive, TreePath parent, String name) {
        checkNotNull(name, "name");
        this.caseSensitive = caseSensitive;
        this.parent = parent == null || parent.isEmpty() ? null : parent;
        this.name = name;
        this.elementCount = this.parent == null ? 1 : this.parent.elementCount + 1;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isEmpty() {
        return elementCount == 0;
    }

    public boolean isRoot() {
        return elementCount == 1;
    }

    public int getElementCount() {
        return elementCount;
    }

    /** The last element's name. */
    public String getName() {
        if (isEmpty()) {
            throw new IllegalStateException("empty path has no name");
        }
        return name;
    }

    public Optional<TreePath> getParent() {
        return Optional.ofNullable(parent);
    }

    public TreePath getRoot() {
        return elementAt(1);
    }

    public TreePath empty() {
        return new TreePath(caseSensitive);
    }

    /** The first count elements of this path. */
    public TreePath elementAt(int count) {
        checkArgument(count >= 0 && count <= elementCount, "count %s out of range 0..%s", count, elementCount);
        TreePath path = this;
        while (path.elementCount > count) {
            path = path.parent == null ? empty() : path.parent;
        }
        return path;
    }

    public Optional<TreePath> optionalElementAt(int count) {
        return count >= 0 && count <= elementCount ? Optional.of(elementAt(count)) : Optional.empty();
    }

    /** The elements from index from (inclusive) to index to (exclusive). */
    public TreePath subPath(int from, int to) {
        checkArgument(0 <= from && from <= to && to <= elementCount, "sub path %s..%s of %s elements", from, to, elementCount);
        TreePath path = empty();
        String[] names = toStringArray();
        for (int i = from; i < to; i++) {
            path = path.append(names[i]);
        }
        return path;
    }

    /** This path without its first count elements. */
    public TreePath skip(int count) {
        return subPath(count, elementCount);
    }

    public TreePath append(String... names) {
        TreePath path = this;
        for (String element : names) {
            path = new TreePath(caseSensitive, path, element);
        }
        return path;
    }

    public TreePath append(TreePath other) {
        TreePath path = this;
        for (String element : other.toStringArray()) {
            path = new TreePath(caseSensitive, path, element);
        }
        return path;
    }

    /** The sibling of this path with the given name. */
    public TreePath rename(String newName) {
        checkArgument(!isEmpty(), "empty path cannot be renamed");
        return new TreePath(caseSensitive, parent, newName);
    }

    /** True where this path is a proper prefix of other. */
    public boolean isAncestorOf(TreePath other) {
        return other.elementCount > elementCount && equals(other.elementAt(elementCount));
    }

    /** True where this path is the direct parent of other. */
    public boolean isParentOf(TreePath other) {
        return other.elementCount == elementCount + 1 && isAncestorOf(other);
    }

    public boolean hasAncestorIn(Collection<TreePath> paths) {
        return paths.stream().anyMatch(path -> path.isAncestorOf(this));
    }

    /** This path without the elements of the given name. */
    public TreePath removeAll(String removed) {
        TreePath path = empty();
        for (String element : toStringArray()) {
            if (!namesEqual(element, removed)) {
                path = path.append(element);
            }
        }
        return path;
    }

    /** True where this path equals or is an ancestor of other. */
    public boolean startsWith(TreePath other) {
        return elementCount >= other.elementCount && other.equals(elementAt(other.elementCount));
    }

    public String[] toStringArray() {
        String[] names = new String[elementCount];
        for (TreePath path = this; path != null && !path.isEmpty(); path = path.parent) {
            names[path.elementCount - 1] = path.name;
        }
        return names;
    }

    public List<String> toList() {
        return new ArrayList<>(Arrays.asList(toStringArray()));
    }

    /**
     * The names joined by the separator. A Unix path starts with an empty root name, so "/usr" is
     * "" then "usr"; that root alone gives the separator.
     */
    public String getFullPath(Joiner joiner) {
        String[] names = toStringArray();
        if (names.length == 1 && names[0].isEmpty()) {
            return joiner.join("", "");
        }
        return joiner.join(names);
    }

    public String getFullPath(String separator) {
        return getFullPath(Joiner.on(separator));
    }

    /** As {@link #getFullPath(String)}, a lone root ending in the separator, e.g. "C:\". */
    public String getDisplayPath(String separator) {
        String fullPath = getFullPath(separator);
        return isRoot() && !fullPath.endsWith(separator) ? fullPath + separator : fullPath;
    }

    public String getDisplayName() {
        return getDisplayPath(File.separator);
    }

    public Path toJavaPath() {
        return Paths.get(getDisplayPath(File.separator));
    }

    /** Compares the last names only. */
    public int nameCompareTo(TreePath other) {
        return compareNames(getName(), other.getName());
    }

    private int compareNames(String left, String right) {
        return caseSensitive ? left.compareTo(right) : left.compareToIgnoreCase(right);
    }

    private boolean namesEqual(String left, String right) {
        return caseSensitive ? left.equals(right) : left.equalsIgnoreCase(right);
    }

    /** Element by element; a path sorts before its descendants. */
    @Override
    public int compareTo(TreePath other) {
        String[] left = toStringArray();
        String[] right = other.toStringArray();
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int c = compareNames(left[i], right[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreePath)) {
            return false;
        }
        TreePath other = (TreePath) o;
        if (other.elementCount != elementCount) {
            return false;
        }
        for (TreePath l = this, r = other; l != null && !l.isEmpty(); l = l.parent, r = r.parent) {
            if (!namesEqual(l.name, r.name)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (String element : toStringArray()) {
            hash = 31 * hash + (caseSensitive ? element : element.toLowerCase(Locale.ROOT)).hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return getFullPath("/");
    }
}
