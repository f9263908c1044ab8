/*
 * Runs the lsblk executable and turns its KEY="value" pair output into a BlockDeviceModel keyed by
 * the NAME column. getBlockDeviceModel asks for a fixed column list. When lsblk rejects a column,
 * it drops that name from the instance's list and calls itself again, so the shorter list stays in
 * effect for later calls. Each output line goes through parseDevice, which decodes \xHH escapes in
 * values with unescape.
 */
package com.jalvelio.service.fsr.linux;

import com.talrotro.shared.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lsblk {
    public static final String EXECUTABLE_NAME = "lsblk";
    private static final Logger log = LoggerFactory.getLogger(Lsblk.class);
    private final Path lsblk;
    /**
     * Mutable list: the retry path removes rejected columns from it, and the removal lasts for
     * later calls on this instance.
     */
    private final List<String> fieldNames;

    private Lsblk(Path lsblk) {
        this.lsblk = lsblk;
        this.fieldNames = this.getFieldNames();
    }

    public static Lsblk findExecutable() throws FileNotFoundException {
        return new Lsblk(Exec.findExecutable("lsblk"));
    }

    private List<String> getFieldNames() {
        return new ArrayList<>(Arrays.asList("NAME", "FSTYPE", "SIZE", "TYPE", "MOUNTPOINT", "RO", "RM", "HOTPLUG", "TRAN", "PHY-SEC", "LOG-SEC", "LABEL", "UUID", "PARTLABEL", "PARTUUID"));
    }

    public BlockDeviceModel getBlockDeviceModel() throws IOException, InterruptedException {
        Map<String, BlockDeviceModel.BlockDevice> devices = new TreeMap<>();

        try {
            // --pairs prints one KEY="value" line per device, --bytes gives SIZE as a byte count,
            // and --paths puts full device paths in NAME.
            List<String> deviceList = Exec.execute(this.lsblk, new String[]{"--bytes", "--pairs", "--paths", "--output", String.join(",", this.fieldNames)}, lines -> lines.collect(Collectors.toList()));
            Iterator<String> deviceIterator = deviceList.iterator();

            while(deviceIterator.hasNext()) {
                String device = deviceIterator.next();
                Map<String, String> fields = parseDevice(device);
                String name = fields.get("NAME");
                // The TreeMap orders devices by NAME; a repeated NAME replaces the earlier entry.
                devices.put(name, new BlockDeviceModel.BlockDevice(fields));
            }
        } catch (Exec.ProcessException ex) {
            // Only exit code 1 with an "unknown column" message is retried; every other failure
            // propagates.
            if (ex.getExitCode() != 1 || !ex.getStderr().contains("unknown column")) {
                throw ex;
            }

            // Drop the column lsblk rejected and retry with the remaining ones
            int i = ex.getStderr().lastIndexOf(":");
            // Takes the text after the last colon as the comma-separated rejected names, e.g.
            // "...: PARTLABEL,PARTUUID" gives PARTLABEL and PARTUUID. Only the first is removed
            // per attempt, so each further name costs another lsblk run.
            String s = ex.getStderr().substring(i + 1).trim();
            log.info("Trying lsblk again without unknown columns {}", s);
            Iterator unknownFieldIterator = StringUtil.split(s, ',').iterator();
            if (unknownFieldIterator.hasNext()) {
                String unknownField = (String)unknownFieldIterator.next();
                this.fieldNames.remove(unknownField);
            }

            return this.getBlockDeviceModel();
        }

        return new BlockDeviceModel(devices);
    }

    static Map<String, String> parseDevice(String device) {
        device = device.trim();
        Map<String, String> fields = new TreeMap<>();

        try {
            // Each pass reads one pair. For NAME="/dev/sda" SIZE="100", the key NAME lies in 0..4
            // and the value between the quotes at 5 and 14. Then start becomes 14, and ++start
            // moves to 15, where the key " SIZE" begins before it is trimmed.
            for(int start = 0; start < device.length(); ++start) {
                int equals = device.indexOf('=', start);
                if (equals == -1) {
                    throw new RuntimeException("Could not find = with start " + start);
                }

                String key = device.substring(start, equals).trim();
                int open = device.indexOf('"', equals + 1);
                if (open == -1) {
                    throw new RuntimeException("Could not find \" with start " + (equals + 1));
                }

                int close = device.indexOf('"', open + 1);
                if (close == -1) {
                    throw new RuntimeException("Could not find \" with start " + (open + 1));
                }

                String value = unescape(device.substring(open + 1, close));
                fields.put(key, value);
                start = close;
            }
        } catch (Exception ex) {
            log.error("Error parsing lsblk output line: {}", device, ex);
        }

        return fields;
    }

    // Decodes \xHH escape sequences into their characters
    static String unescape(String s) {
        int start = 0;

        // The bound keeps all four characters of \xHH inside the string, so "a\x20b"
        // becomes "a b". A non-hex pair throws NumberFormatException, which parseDevice catches.
        for (int bs = s.indexOf('\\', start); bs != -1 && bs < s.length() - 3; bs = s.indexOf('\\', start)) {
            if (s.charAt(bs + 1) == 'x') {
                String hex = s.substring(bs + 2, bs + 4);
                int value = Integer.parseInt(hex, 16);
                s = s.substring(0, bs) + (char)value + s.substring(bs + 4);
            }

            // Searching again from bs + 1 skips the character just decoded, so a backslash
            // produced by \x5c is not read as a new escape; a backslash not followed by x is kept
            // as it is.
            start = bs + 1;
        }

        return s;
    }
}
