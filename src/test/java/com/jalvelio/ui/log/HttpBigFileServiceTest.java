/*
 * Pages through a generated log with HttpBigFileService and checks every screen against the lines
 * written. The constructor writes 15,000 lines and serves their UTF-8 bytes through a
 * LogFileService whose content returns the requested byte range. screen loads one screen of
 * VISIBLE lines, adjustLine moves by whole screens, and adjustPosition jumps to a fraction of the
 * file.
 */
package com.jalvelio.ui.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HttpBigFileServiceTest {

    private static final int VISIBLE = 40;

    /** A log of about 500 KB, several 128 KiB chunks, with two-byte characters in every line. */
    private final List<String> expected = new ArrayList<>();

    private final HttpBigFileService service;

    HttpBigFileServiceTest() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 15000; i++) {
            String line = i % 10 == 9 ? "" : "12:30:05 Größe überschritten für Datei " + i;
            expected.add(line);
            text.append(line).append('\n');
        }
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        UiLog log = new UiLog(new Log("log", null, null, Optional.empty()),
                new LogContent(LogContentType.FULL, "backup.log", data.length));
        service = new HttpBigFileService(log, new LogFileService(null, null) {
            @Override
            public byte[] content(UiLog l, long offset, int size) {
                // The end is clipped to data.length, so a read near the end returns fewer bytes
                // than asked.
                return Arrays.copyOfRange(data, (int) offset, (int) Math.min(offset + size, data.length));
            }
        });
    }

    private List<String> screen() throws LogFileContentRequestFailedException {
        List<String> shown = new ArrayList<>();
        service.load(shown::add, VISIBLE);
        // Only the first VISIBLE lines that load hands over count as the screen. A shorter list is
        // kept whole.
        return shown.subList(0, Math.min(VISIBLE, shown.size()));
    }

    @Test
    void pagingDownShowsEveryLineInOrder() throws Exception {
        for (int first = 0; first < expected.size(); first += VISIBLE) {
            assertEquals(expected.subList(first, Math.min(first + VISIBLE, expected.size())), screen(), "page at line " + first);
            service.adjustLine(VISIBLE);
        }
    }

    @Test
    void pagingUpAfterAJumpReachesTheFirstLineAndDownAgain() throws Exception {
        service.adjustPosition(0.5f);
        // The jump lands mid-file, so the first line shown is found by locating the screen inside
        // expected. indexOfSubList gives -1 if it is absent, which the next check also rejects.
        int first = Collections.indexOfSubList(expected, screen());
        assertTrue(first > 0);
        while (first > 0) {
            service.adjustLine(-VISIBLE);
            first = Math.max(0, first - VISIBLE);
            assertEquals(expected.subList(first, first + VISIBLE), screen(), "page up at line " + first);
        }
        // Paging back down stops at the last full screen, so each step compares exactly VISIBLE
        // lines.
        for (; first + VISIBLE <= expected.size(); first += VISIBLE) {
            assertEquals(expected.subList(first, first + VISIBLE), screen(), "page down at line " + first);
            service.adjustLine(VISIBLE);
        }
    }
}
