package com.jalvelio.ui.log;

import com.jalvelio.common.log.UserLogCommon;
import com.google.common.primitives.Bytes;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pages through a log in 128 KiB chunks, keeping the decoded lines in a list. position is the byte
 * offset of the first buffered line, end the offset just past the last one, and linepos is the
 * index of the first line shown.
 */
class HttpBigFileService implements BigFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpBigFileService.class);

    private static final Charset UTF8 = UserLogCommon.DEFAULT_CHARSET;

    private static final int BUFFER_SIZE = (128 * 1024);

    private final LogFileService service;

    private final UiLog log;

    /**
     * A negative value means a reload is pending at offset -position - 1. The start value -1
     * therefore loads from offset 0.
     */
    private long position = -1;

    private long end = 0;

    private int linepos = 0;
    
    private float percent = 0.0f;
    
    private List<String> lines = new ArrayList<>();

    HttpBigFileService(UiLog log, LogFileService service) {
        this.log = log;
        this.service = service;
    }
    
    /**
     * Fetches bsize bytes at offset and adds the whole lines in them after the buffer (append) or
     * before it. Returns without touching the lines when no bytes come back.
     */
    private void loadBuffer(boolean append, boolean clear, long offset, int bsize) throws LogFileContentRequestFailedException {
        byte[] content = service.content(log, offset, bsize);
        if (content.length == 0) return;
        // Line breaks are found in the bytes, so a character cut at either end of the chunk cannot
        // shift the offsets. Unless offset is 0, the bytes up to the first break end a line that
        // starts before offset; unless the chunk reaches the end of the file, the bytes after the
        // last break start a line that ends after it.
        int from = (offset == 0) ? 0 : Bytes.indexOf(content, (byte) '\n') + 1;
        int to = (offset + content.length >= log.getSize()) ? content.length : Bytes.lastIndexOf(content, (byte) '\n') + 1;
        String s = new String(content, from, Math.max(0, to - from), UTF8);
        List<String> split = new ArrayList<>(Arrays.asList(s.split("\\n", -1)));
        // The empty piece after the final line break is no line.
        if (s.isEmpty() || s.endsWith("\n")) {
            split.remove(split.size() - 1);
        }
        if (clear) {
            lines = new ArrayList<>();
            position = offset + from;
        }
        // Half of the current lines are dropped from the opposite end, keeping the list bounded to
        // about two chunks; position and end follow the dropped lines' bytes.
        int len = lines.size() / 2;
        if (append) {
            for (int i = 0; i < len; i++) {
                position += lines.remove(0).getBytes(UTF8).length + 1;
                linepos--;
            }
            lines.addAll(split);
            end = offset + Math.max(from, to);
        } else {
            for (int i = 0; i < len; i++) {
                end -= lines.remove(lines.size() - 1).getBytes(UTF8).length + 1;
            }
            lines.addAll(0, split);
            position = offset + from;
            // linepos keeps pointing at the same line, now below the added ones.
            linepos = Math.max(0, linepos + split.size());
        }
    }

    @Override
    public void load(Consumer<String> consumer, int visibleLines) throws LogFileContentRequestFailedException {
        // A jump from adjustPosition is pending. Reload from scratch and put linepos at the same
        // fraction of the new buffer.
        if (position < 0) {
            // декодуємо позицію, задану в adjustPosition
            position = -position - 1;
            LOGGER.debug("[{}] file size is {} bytes", log.getName(), log.getSize());
            loadBuffer(true, true, position, BUFFER_SIZE);
            // вивели лог на позиції відповідно до процентів
            linepos = (int)(lines.size() * percent);
        }
        
        // перевіряємо, що вказана позиція не за межами заповненого буфера
        int bufferLines = lines.size();
        
        // Not enough buffered lines for a full screen, so the next chunk is fetched.
        if (linepos + visibleLines > bufferLines) {
            // треба ще
            long size = log.getSize();
            if (end < size) {
                // Read from the last buffered line break, so the chunk starts with a whole line.
                loadBuffer(true, false, end - 1, BUFFER_SIZE);
            }
            // чи є ще в файлі?
            if ( (end >= size) && (linepos > lines.size() - visibleLines) ) {
                linepos = Math.max(0, lines.size() - visibleLines);
            }
        } else if (linepos < 0) {
            // вимотали до 0-го лайна у файлі?
            if (position == 0) {
                // пошук до упору
                linepos = 0;
            } else {
                // є чого мотати далі
                long offset = position - BUFFER_SIZE;
                if (offset < 0) offset = 0;
                // Scrolling above the buffer loads the bytes before it. The offset is clamped at
                // 0.
                loadBuffer(false, false, offset, (int) (position - offset));
            }
        }
        
        // вивели лайни на позиції
        int len = lines.size();
        // Every line from linepos to the end of the buffer is passed on, not just visibleLines.
        // The list shows what fits.
        for (int i = linepos; i < len ; i++) {
            String line = lines.get(i);
            consumer.accept(line);
        }
    }

    @Override
    public long getSize() {
        return log.getSize();
    }

    @Override
    public float getProgress() {
        long size = log.getSize();
        // An empty file reports full progress.
        if (size == 0) return 1f;
        return (1f * position / size);
    }

    @Override
    public void adjustPosition(float percent) {
        long size = log.getSize();
        long target;
        // 1.0 is mapped straight to size so float rounding cannot stop short of the end.
        if (percent == 1.0f) {
            target = size;
        } else {
            float change =  (size * percent);
            target = (long)change;
        }
        
        // start one buffer earlier
        if (percent > 0.5) {
            target = Math.max(0, (target - BUFFER_SIZE));
        }
        // negative value marks a pending reload at the target offset
        position = (-(target + 1));
        this.percent = percent;
    }

    @Override
    public void adjustLine(int num) {
        // Running above or past the end of the buffer is handled by the next load.
        linepos = linepos + num;
    }

}
