/*
 * Parses a dotted version string into an int array and orders versions part by part, with equals
 * and hashCode built to agree with compareTo so versions can be used as map keys or in sorted
 * sets.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.google.common.base.Splitter;
import com.google.common.primitives.Ints;

import java.util.Arrays;

/**
 * Dotted numeric version of a backup set file, such as "6" or "8.0.0". Missing parts count as 0,
 * so "8" and "8.0.0" are equal.
 */
final class BackupSetVersion implements Comparable<BackupSetVersion> {
    private final int[] parts;

    private BackupSetVersion(int[] parts) {
        this.parts = parts;
    }

    /**
     * @throws NumberFormatException when a part is not a number
     */
    static BackupSetVersion parse(String text) {
        // trimResults lets " 8 . 1 " parse the same as "8.1".
        return new BackupSetVersion(Splitter.on('.').trimResults().splitToList(text).stream()
                .mapToInt(Integer::parseInt)
                .toArray());
    }

    /**
     * Indexes past the end read as 0: for parts [8], part(2) returns 0.
     */
    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public int compareTo(BackupSetVersion other) {
        // For "8.1" against "8.0.5", part 0 ties at 8 and part 1 gives 1 against 0, so "8.1" is
        // greater and part 2 is never compared.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int result = Ints.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupSetVersion && compareTo((BackupSetVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int length = parts.length;
        // Trailing zeros are dropped before hashing, so [8] and [8, 0, 0] both hash as [8],
        // matching equals.
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    @Override
    public String toString() {
        // Prints the parsed parts as they are, so "8.0.0" stays "8.0.0" rather than "8".
        return Ints.join(".", parts);
    }
}
