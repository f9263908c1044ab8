/*
 * Converts POSIX permission modes between strings and integers in the range 0 to 07777. fromString
 * accepts three or four octal digits or the nine-character ls -l form, and toString always renders
 * the nine-character form, so a round trip turns "0755" into 493 and then "rwxr-xr-x". Both reject
 * anything they cannot map with IllegalArgumentException.
 */
package com.talrotro.shared.fsmeta.model;

public class PosixFileMode {
    private PosixFileMode() {
    }

    /**
     * mode must be non-null; its length alone picks the notation, and any other length falls
     * through to the final throw.
     */
    public static int fromString(String mode) {
        // Supports notations '755', '0755', and 'rwxr-xr-x'
        if ((mode.length() == 3) || (mode.length() == 4)) {
            try {
                // Parsed in base 8, so "755" gives 0755 (493); a digit 8 or 9 raises
                // NumberFormatException, rewrapped with the cause, and "-77" parses to -63 and
                // fails the range check.
                final int i = Integer.parseInt(mode, 8);
                if (i >= 0 && i <= 07777) {
                    return i;
                }
                // Else invalid, but so be it -> throw below
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid mode " + mode, ex);
            }
        } else if (mode.length() == 9) {
            char[] chars = mode.toCharArray();
            // Execute slots also take s, S, t or T, and every other slot only its letter or '-';
            // "rwxrwxrwx" passes, "rwxrwxrw?" falls through.
            if ((chars[0] == 'r' || chars[0] == '-') &&
                    (chars[1] == 'w' || chars[1] == '-') &&
                    (chars[2] == 's' || chars[2] == 'S' || chars[2] == 'x' || chars[2] == '-') &&
                    (chars[3] == 'r' || chars[3] == '-') &&
                    (chars[4] == 'w' || chars[4] == '-') &&
                    (chars[5] == 's' || chars[5] == 'S' || chars[5] == 'x' || chars[5] == '-') &&
                    (chars[6] == 'r' || chars[6] == '-') &&
                    (chars[7] == 'w' || chars[7] == '-') &&
                    (chars[8] == 't' || chars[8] == 'T' || chars[8] == 'x' || chars[8] == '-')) {
                // Lowercase s and t add both the special bit and execute, uppercase adds only the
                // special bit. Example: "rwxr-sr-t" is 0700 + 040 + (02000 + 010) + 04 + (01000 +
                // 01) = 03755.
                return
                        ((chars[0] == 'r' ? 0400 : 0) +
                                (chars[1] == 'w' ? 0200 : 0) +
                                ((chars[2] == 's') ? (04000 + 0100) : 0) +
                                ((chars[2] == 'S') ? 04000 : 0) +
                                ((chars[2] == 'x') ? 0100 : 0) +
                                (chars[3] == 'r' ? 040 : 0) +
                                (chars[4] == 'w' ? 020 : 0) +
                                ((chars[5] == 's') ? (02000 + 010) : 0) +
                                ((chars[5] == 'S') ? 02000 : 0) +
                                ((chars[5] == 'x') ? 010 : 0) +
                                (chars[6] == 'r' ? 04 : 0) +
                                (chars[7] == 'w' ? 02 : 0) +
                                ((chars[8] == 't') ? (01000 + 01) : 0) +
                                ((chars[8] == 'T') ? 01000 : 0) +
                                ((chars[8] == 'x') ? 01 : 0));
            }
            // Else invalid, but so be it -> throw below
        }
        // Else invalid, but so be it -> throw below
        throw new IllegalArgumentException("Invalid mode " + mode);
    }

    public static String toString(int mode) {
        if (mode >= 0 && mode <= 07777) {
            char[] chars = new char[9];
            // String using the "ls -l" notation
            chars[0] = (mode & 0400) == 0400 ? 'r' : '-';
            chars[1] = (mode & 0200) == 0200 ? 'w' : '-';
            chars[2] = (mode & (04000 + 0100)) == (04000 + 0100) ? 's' : ((mode & 04000) == 04000 ? 'S' : ((mode & 0100) == 0100 ? 'x' : '-'));
            chars[3] = (mode & 040) == 040 ? 'r' : '-';
            chars[4] = (mode & 020) == 020 ? 'w' : '-';
            chars[5] = (mode & (02000 + 010)) == (02000 + 010) ? 's' : ((mode & 02000) == 02000 ? 'S' : ((mode & 010) == 010 ? 'x' : '-'));
            chars[6] = (mode & 04) == 04 ? 'r' : '-';
            chars[7] = (mode & 02) == 02 ? 'w' : '-';
            chars[8] = (mode & (01000 + 01)) == (01000 + 01) ? 't' : ((mode & 01000) == 01000 ? 'T' : ((mode & 01) == 01 ? 'x' : '-'));
            return new String(chars);
        }
        // Else invalid, but so be it -> throw below
        throw new IllegalArgumentException("Invalid mode 0" + Integer.toString(mode, 8));
    }
}
