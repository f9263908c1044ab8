/*
 * Tests SeekableByteSplitChannel, which writes the same bytes to both of its channels and reads
 * only from the first, the critical one. A write also consumes the source buffer from its
 * position. One test wraps each file in a list channel and an abortable channel, to check the
 * source position through a stack of wrappers.
 */
package com.jalvelio.common.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvelio.common.AbortionTokenService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The split channel the disk outputs write layouts through: a critical copy and a local copy. */
class SeekableByteSplitChannelTest {

    @TempDir
    Path dir;

    /**
     * CREATE with READ and WRITE opens a new file for writing or an existing one for reading, and
     * without TRUNCATE_EXISTING existing content stays.
     */
    private SeekableByteChannel open(Path file) throws IOException {
        return Files.newByteChannel(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    @Test
    void writeGivesTheLocalCopyTheSameBytes() throws IOException {
        Path critical = dir.resolve("critical.layout");
        Path local = dir.resolve("local.layout");
        byte[] data = "layout data".getBytes(StandardCharsets.UTF_8);

        try (SeekableByteSplitChannel channel = new SeekableByteSplitChannel(open(critical), open(local))) {
            channel.write(ByteBuffer.wrap(data));
        }

        assertArrayEquals(data, Files.readAllBytes(critical));
        assertArrayEquals(data, Files.readAllBytes(local));
    }

    @Test
    void writeFromABufferNotAtItsStartMovesItPastTheBytesWritten() throws IOException {
        Path critical = dir.resolve("critical.layout");
        Path local = dir.resolve("local.layout");
        byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
        // The buffer wraps offset 3 with length 5, so its position is 3 and its limit is 8,
        // covering the characters 34567.
        ByteBuffer src = ByteBuffer.wrap(data, 3, 5);

        try (SeekableByteSplitChannel channel = new SeekableByteSplitChannel(
                new AbortableSeekableByteChannel(new SeekableByteListChannel(List.of(open(critical))), new AbortionTokenService()),
                new AbortableSeekableByteChannel(new SeekableByteListChannel(List.of(open(local))), new AbortionTokenService()))) {
            // The count must be 5, the bytes taken from src, not 10 for both copies together.
            assertEquals(5, channel.write(src));
        }

        // A position of 3 plus 5 bytes written is 8, which equals the limit, so nothing remains.
        assertEquals(8, src.position());
        assertFalse(src.hasRemaining());
        assertArrayEquals("34567".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(critical));
        assertArrayEquals("34567".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local));
    }

    @Test
    void readComesFromTheCriticalChannel() throws IOException {
        Path critical = dir.resolve("critical.layout");
        Path local = dir.resolve("local.layout");
        Files.write(critical, "critical".getBytes(StandardCharsets.UTF_8));
        // The local file holds different and longer text, so a read from the wrong channel would
        // show in the result.
        Files.write(local, "local copy".getBytes(StandardCharsets.UTF_8));
        ByteBuffer dst = ByteBuffer.allocate(64);

        try (SeekableByteSplitChannel channel = new SeekableByteSplitChannel(open(critical), open(local))) {
            channel.read(dst);
        }

        // Only the bytes the read put into dst, up to its position, are decoded.
        assertEquals("critical", new String(dst.array(), 0, dst.position(), StandardCharsets.UTF_8));
    }
}
