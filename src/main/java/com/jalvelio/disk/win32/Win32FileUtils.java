/*
 * Static helpers for Win32 paths and times: extended-length prefixing of long paths, and
 * conversion between FILETIME ticks and Java epoch milliseconds.
 */
package com.jalvelio.disk.win32;

class Win32FileUtils {
    static String safeFileName(String fileName) {
        if (fileName.length() < Win32Constants.MAX_PATH) {
            return fileName;
        }

        if (fileName.charAt(0) == '\\' && fileName.charAt(1) == '\\') {
            if (fileName.charAt(2) == '?' && fileName.charAt(3) == '\\') {
                return fileName;
            }

            // A UNC name keeps one of its leading backslashes, so \\server\share becomes
            // \\?\UNC\server\share.
            return "\\\\?\\" + "UNC" + fileName.substring(1);
        } else {
            return "\\\\?\\" + fileName;
        }
    }

    static boolean isUncFileName(String fileName) {
        return (fileName.length() >= 3) && (fileName.charAt(0) == '\\') && (fileName.charAt(1) == '\\') && (fileName.charAt(2) != '?');
    }

    static long windowsFileTimeToJavaTime(long fileTime) {
        // FILETIME counts 100-nanosecond ticks since 1601. Dividing by 10000 gives milliseconds
        // and drops any fraction, and 11644473600000 is the gap in milliseconds between 1601 and
        // 1970.
        long ms_since_16010101 = fileTime / 10000;
        long ms_since_19700101 = ms_since_16010101 - 11644473600000L;

        return ms_since_19700101;
    }

    static long javaTimeToWindowsFileTime(long time) {
        long ms_since_16010101 = time + 11644473600000L;
        long fileTime = ms_since_16010101 * 10000;

        return fileTime;
    }
}
