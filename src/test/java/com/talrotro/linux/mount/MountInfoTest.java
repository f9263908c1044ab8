package com.talrotro.linux.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Reading /proc/self/mountinfo, which a stream may hand over in pieces. */
class MountInfoTest {
    private static final String LINE = "36 35 98:0 /mnt1 /mnt2 rw,noatime master:1 - ext3 /dev/root rw,errors=continue\n";

    @Test
    void aLineSplitOverTwoReadsIsParsed() throws IOException {
        byte[] bytes = LINE.getBytes(StandardCharsets.US_ASCII);
        // Each read returns at most 20 bytes, so no read holds a whole line.
        InputStream in = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 20));
            }
        };
        List<MountInfo.Entry> entries = MountInfo.parse(in);
        assertEquals(1, entries.size());
        assertEquals("/mnt2", entries.get(0).getMountPoint());
        assertEquals("ext3", entries.get(0).getFsType());
    }
}
