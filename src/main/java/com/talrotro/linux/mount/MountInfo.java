/*
 * Parses the Linux mountinfo format from a byte stream into a list of Entry objects, one per line.
 * Parser reads into a fixed 64 KiB buffer and carries an incomplete line over to the next read.
 * Each LF-terminated line is split at single spaces into fields, and backslash-octal escapes are
 * decoded before the bytes become strings. Optional fields run up to a "-" separator and are kept
 * as tag/value pairs. Entry stores the parsed fields and precomputes a merged option list from the
 * mount and super options.
 */
package com.talrotro.linux.mount;

import com.talrotro.linux.system.DeviceNumber;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Class which represent the content of a /proc/[pid]/mountinfo file.
 */
public class MountInfo {

    /**
     * Parses the mountinfo file from the input stream.
     * @param input the source stream.
     * @return the parsed entries.
     * @throws IOException if reading the stream fails.
     */
    public static List<Entry> parse(final InputStream input) throws IOException {
        // The stream is only read here, not closed; closing it is left to the caller.
        return Parser.parse(input);
    }

    /**
     * Class representing an entry from the mountinfo file for a mounted filesystem.
     */
    public static class Entry {
        private final int id;
        private final int parentId;
        private final int deviceMajor;
        private final int deviceMinor;
        private final String root;
        private final String mountPoint;
        private final List<String> mountOptions;
        private final Map<String, String> optionalFields;
        private final String fsType;
        private final String mountSource;
        private final List<String> superOptions;
        private final List<String> options;

        private Entry(final int id,
                      final int parentId,
                      final int deviceMajor,
                      final int deviceMinor,
                      final String root,
                      final String mountPoint,
                      final List<String> mountOptions,
                      final Map<String, String> optionalFields,
                      final String fsType,
                      final String mountSource,
                      final List<String> superOptions) {
            this.id = id;
            this.parentId = parentId;
            this.deviceMajor = deviceMajor;
            this.deviceMinor = deviceMinor;
            this.root = root;
            this.mountPoint = mountPoint;
            this.mountOptions = mountOptions;
            this.optionalFields = optionalFields;
            this.fsType = fsType;
            this.mountSource = mountSource;
            this.superOptions = superOptions;
            // The merged list is computed once, so it reflects the two lists as they are at
            // construction.
            this.options = mergeOptions(mountOptions, superOptions);
        }

        /**
         * LinkedHashSet keeps first-seen order and drops duplicates. For example, vfs [rw,
         * noatime] and fs [ro, noatime] give [rw, noatime, ro], and removing rw leaves [noatime,
         * ro].
         */
        private static List<String> mergeOptions(final List<String> vfs, final List<String> fs) {
            final LinkedHashSet<String> opts = new LinkedHashSet<>();
            opts.addAll(vfs);
            opts.addAll(fs);
            if(opts.contains("ro")) {
                opts.remove("rw");
            }
            return new ArrayList<>(opts);
        }

        /**
         * Gets the ID.
         * @return the ID.
         */
        public int getId() {
            return id;
        }

        /**
         * Gets the parent ID.
         * @return the parent ID.
         */
        public int getParentId() {
            return parentId;
        }

        /**
         * Gets the major number of the device.
         * @return the major number of the device.
         */
        public int getDeviceMajor() {
            return deviceMajor;
        }

        /**
         * Gets the minor number of the device.
         * @return the minor number of the device.
         */
        public int getDeviceMinor() {
            return deviceMinor;
        }

        /**
         * Gets the device number.
         * @return the device number.
         */
        public DeviceNumber getDevice() {
            // A new DeviceNumber is built on each call from the stored major and minor numbers.
            return new DeviceNumber(deviceMajor, deviceMinor);
        }

        /**
         * Gets the root.
         * @return the root.
         */
        public String getRoot() {
            return root;
        }

        /**
         * Gets the mount point.
         * @return the mount point.
         */
        public String getMountPoint() {
            return mountPoint;
        }

        /**
         * Gets the mount options.
         * @return the mount options.
         */
        public List<String> getMountOptions() {
            // The list built by the parser is returned as is, so changes made by a caller also
            // change this entry.
            return mountOptions;
        }

        /**
         * Gets the optional fields.
         * @return the optional fields.
         */
        public Map<String, String> getOptionalFields() {
            return optionalFields;
        }

        /**
         * Gets the filesystem type.
         * @return the filesystem type.
         */
        public String getFsType() {
            return fsType;
        }

        /**
         * Gets the mount source.
         * @return the mount source.
         */
        public String getMountSource() {
            return mountSource;
        }

        /**
         * Gets the super options.
         * @return the super options.
         */
        public List<String> getSuperOptions() {
            return superOptions;
        }

        /**
         * Gets all options, merged from the mount options and the super options.
         * @return the merged mount and super options.
         */
        public List<String> getOptions() {
            return options;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Entry that = (Entry) o;
            // The derived options list is left out because it follows from mountOptions and
            // superOptions.
            return id == that.id &&
                    parentId == that.parentId &&
                    deviceMajor == that.deviceMajor &&
                    deviceMinor == that.deviceMinor &&
                    Objects.equals(root, that.root) &&
                    Objects.equals(mountPoint, that.mountPoint) &&
                    Objects.equals(mountOptions, that.mountOptions) &&
                    Objects.equals(optionalFields, that.optionalFields) &&
                    Objects.equals(fsType, that.fsType) &&
                    Objects.equals(mountSource, that.mountSource) &&
                    Objects.equals(superOptions, that.superOptions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, parentId, deviceMajor, deviceMinor, root, mountPoint, mountOptions, optionalFields, fsType, mountSource, superOptions);
        }
    }

    /**
     * Works on raw bytes so that spaces, LFs and escapes are found before any charset decoding.
     */
    private static class Parser {

        // ASCII characters
        private static final byte LF = 0x0a;
        private static final byte SPC = 0x20;
        private static final byte BSLASH = 0x5c;
        private static final byte COLON = 0x3a;

        // byte range of a field within the buffer
        private static class Field {
            /**
             * from is the first byte of the field, and to is the index of the space or line end
             * that ends it (exclusive).
             */
            final int from;
            final int to;
            Field(final int from, final int to) {
                this.from = from;
                this.to = to;
            }
        }

        static List<Entry> parse(final InputStream in) throws IOException {
            // The buffer size caps the line length: a full buffer with no LF is rejected.
            final byte[] buf = new byte[65536];
            final List<Entry> entries = new ArrayList<>();

            int len;
            int from = 0;
            // Each read appends after any carried-over partial line starting at from.
            while(-1 != (len = in.read(buf, from, buf.length - from))) {
                if(len == 0) {
                    break;
                }
                // len now counts every valid byte in the buffer, carried-over bytes included.
                len += from;
                from = 0;
                int eol = find(buf, LF, from, len);
                // If there is no LF anywhere in a full buffer, no line can be completed and
                // parsing fails. Otherwise more bytes are read to complete the line.
                if(eol == -1) {
                    if(len == buf.length) {
                        throw new IllegalArgumentException("line too long");
                    }
                    // The next read appends after the incomplete line, so the line is completed
                    // before it is parsed.
                    from = len;
                    continue;
                }
                do {
                    // The LF itself is excluded from the range passed to parseLine.
                    Entry e = parseLine(buf, from, eol);
                    entries.add(e);
                    from = eol + 1;
                    eol = find(buf, LF, from, len);
                } while(eol != -1);
                // The unfinished tail moves to the buffer start. For example, with len 100 and the
                // last LF at 89, from is 90 and 10 bytes go to positions 0 to 9, so the next read
                // starts at 10.
                final int rem = len - from;
                System.arraycopy(buf, from, buf, 0, rem);
                from = rem;
            }
            // Bytes after the last LF at end of stream are never parsed.
            return entries;
        }

        static int find(final byte[] b, final byte val, final int start, final int end) {
            for(int i = start; i < end; i++) {
                if(b[i] == val) return i;
            }
            return -1;
        }

        static Entry parseLine(final byte[] buf, final int start, final int end) {
            // The seed field ends at start - 1, so next begins scanning exactly at start; its from
            // value is never used.
            Field field = next(buf, end, new Field(0, start - 1), false);
            final int id = parseDecimalInt(buf, field.from, field.to);

            field = next(buf, end, field, false);
            final int parentId = parseDecimalInt(buf, field.from, field.to);

            field = next(buf, end, field, false);
            // The device field has the form major:minor; for example, "8:1" gives major 8 and
            // minor 1.
            final int colon = find(buf, COLON, field.from, field.to);
            if(colon == -1) {
                throw new IllegalArgumentException("Invalid device");
            }
            final int devMaj = parseDecimalInt(buf, field.from, colon);
            final int devMin = parseDecimalInt(buf, colon + 1, field.to);

            field = next(buf, end, field, false);
            final String root = getUnmangledString(buf, field);

            field = next(buf, end, field, false);
            String mountPoint = getUnmangledString(buf, field);
            // Fields end at raw spaces, so this suffix can only appear after decoding; for
            // example, /mnt/a\040(deleted) becomes /mnt/a.
            if(mountPoint.endsWith(" (deleted)")) {
                mountPoint = mountPoint.substring(0, mountPoint.length() - " (deleted)".length());
            }

            field = next(buf, end, field, false);
            final List<String> mountOpts = split(getUnmangledString(buf, field), ',');

            field = next(buf, end, field, false);
            final Map<String, String> optionalFields = new LinkedHashMap<>();
            // The loop stops at the "-" field, so with no optional fields it never runs. Each tag
            // splits at its first colon: shared:1 gives key shared and value 1, a tag without a
            // colon maps to null, and a repeated tag keeps its first position but the last value.
            for(String f = getUnmangledString(buf, field); !"-".equals(f); f = getUnmangledString(buf, field)) {
                final int ind = f.indexOf(':');
                if(ind == -1) {
                    optionalFields.put(f, null);
                } else {
                    optionalFields.put(f.substring(0, ind), f.substring(ind + 1));
                }
                field = next(buf, end, field, false);
            }

            // field still points at the "-" separator here, so this next call reaches the
            // filesystem type.
            field = next(buf, end, field, false);
            final String fsType = getUnmangledString(buf, field);

            field = next(buf, end, field, false);
            final String source = getUnmangledString(buf, field);

            // Passing true requires the super options to run to the line end with no further
            // space.
            field = next(buf, end, field, true);
            final List<String> superOpts = split(getUnmangledString(buf, field), ',');

            return new Entry(id, parentId, devMaj, devMin, root, mountPoint, mountOpts, optionalFields, fsType, source, superOpts);
        }

        /**
         * Digits are accumulated left to right; for example, "123" gives 1, then 12, then 123. An
         * empty range returns 0.
         */
        private static int parseDecimalInt(final byte[] buf, final int from, final int to) {
            int n = 0;
            for(int i = from; i < to; i++) {
                if(buf[i] < 0x30 || buf[i] > 0x39) {
                    throw new IllegalArgumentException("Invalid decimal value");
                }
                n *= 10;
                n += (buf[i] - 0x30);
            }
            return n;
        }

        /**
         * Exactly three digits from 0 to 7 are read; for example, "040" gives 4*8 = 32, a space.
         * Values above 255, such as "400", are rejected. The caller ensures the three bytes lie
         * inside the field.
         */
        private static byte parseOctalEsc(final byte[] buf, final int from) {
            int n = 0;
            for(int i = from; i < from + 3; i++) {
                if(buf[i] < 0x30 || buf[i] > 0x37) {
                    throw new IllegalArgumentException("Invalid octal value");
                }
                n <<= 3;
                n += (buf[i] - 0x30);
            }
            if(n > 255) {
                throw new IllegalArgumentException("Invalid octal value");
            }

            return (byte)n;
        }

        // decodes backslash-octal escapes (e.g. \040 for a space); invalid escapes are copied as-is
        private static String getUnmangledString(final byte[] buf, final Field f) {
            // Decoding only shrinks the data (four bytes become one), so the raw field length is
            // enough.
            final byte[] bytes = new byte[f.to - f.from];
            int src = f.from;
            int dst = 0;
            while(src < f.to) {
                // An escape needs the backslash plus three bytes inside the field. If parsing
                // fails, the code falls through and copies the backslash as an ordinary byte.
                if(buf[src] == BSLASH && f.to - src >= 4) {
                    try {
                        bytes[dst] = parseOctalEsc(buf, src + 1);
                        dst++;
                        src += 4;
                        continue;
                    } catch(IllegalArgumentException ignored) { }
                }
                bytes[dst++] = buf[src++];
            }
            // The decoded bytes are turned into text with the platform default charset.
            return new String(bytes, 0, dst, Charset.defaultCharset());
        }

        /**
         * Empty parts are kept: "a,,b" gives [a, "", b], and an empty string gives a list holding
         * one empty string.
         */
        private static List<String> split(final String s, final char delim) {
            final List<String> parts = new ArrayList<>();
            int from = 0;
            int to = s.indexOf(delim);
            while(to >= 0) {
                parts.add(s.substring(from, to));
                from = to + 1;
                to = s.indexOf(delim, from);
            }
            parts.add(s.substring(from));
            return parts;
        }

        private static Field next(final byte[] buf, final int len, final Field prev, boolean last) {
            // A null prev starts at 0; every caller in this class passes a non-null field.
            final int from = null == prev ? 0 : prev.to + 1;
            int to = find(buf, SPC, from, len);
            // A field that is not last must be followed by a space, and the last one must not be.
            // Two spaces in a row give an empty field.
            if(to == -1) {
                if(!last) {
                    throw new IllegalArgumentException("Invalid entry");
                }
                to = len;
            } else {
                if(last) {
                    throw new IllegalArgumentException("Invalid entry");
                }
            }
            return new Field(from, to);
        }
    }
}
