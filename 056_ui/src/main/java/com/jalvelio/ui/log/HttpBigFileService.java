package com.jalvelio.ui.log;

import com.jalvelio.common.log.UserLogCommon;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pages through a log in 128 KiB chunks, keeping the decoded lines in a list. position is the byte
 * offset the buffer was read from, and linepos is the index of the first line shown.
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

    private int linepos = 0;
    
    private float percent = 0.0f;
    
    private List<String> lines = new ArrayList<>();

    HttpBigFileService(UiLog log, LogFileService service) {
        this.log = log;
        this.service = service;
    }
    
    /**
     * Fetches bsize bytes at offset and adds the lines after the buffer (append) or before it.
     * Returns 0 without touching the lines when no bytes come back.
     */
    private int loadBuffer(boolean append, boolean clear, long offset, int bsize) throws LogFileContentRequestFailedException {
        byte[] content = service.content(log, offset, bsize);
        if (content.length == 0) return 0;
        String s = new String(content, UTF8);
        String[] split = s.split("\\n");
        if (clear) {
            lines = new ArrayList<>();
        }
        // Half of the current lines are dropped from the opposite end, keeping the list bounded to
        // about two chunks.
        int len = lines.size() / 2;
        // if offset is 0, then do not replace first line  (half line is already there)
        boolean removeFirst = (offset != 0);
        // if the buffer does not reach the end of the file, then do not add last line (half line)
        boolean removeLast = (offset + bsize < log.getSize());
        if (append) {
            for (int i = 0; i < len; i++) {
                lines.remove(0);
                linepos--;
            }
            int stop = removeLast ? (split.length - 2) : (split.length - 1);
            for (int i = removeFirst ? 1 : 0; i < stop; i++) {
                String line = split[i];
                lines.add(line);
            }
        } else {
            for (int i = 0; i < len; i++) {
                lines.remove(lines.size() - 1);
            }
            int start = removeLast ? 2 : 1;
            int stop = removeFirst ? 1 : 0;
            for (int i = split.length - start; i >= stop; i--) {
                String line = split[i];
                lines.add(0, line);
            }
            // linepos is set just above the lines kept from before, so scrolling up continues from
            // there.
            linepos = lines.size() - len - 1;
        }
        int pos = content.length;
        if (removeFirst) {
            pos += (split[0].length() + 1);
        }
        if (removeLast) {
            pos -= (split[split.length - 1].length() + 1);
        }
        return pos;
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
            long offset = position + BUFFER_SIZE;
            long size = log.getSize();
            if (offset < size) {
                position += loadBuffer(true, false, offset, BUFFER_SIZE);
            }
            // чи є ще в файлі?
            if ( (position + BUFFER_SIZE >= size) && (linepos > lines.size() - visibleLines) ) {
                linepos = lines.size() - visibleLines;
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
                // Scrolling above the buffer loads the chunk before it. The offset is clamped at
                // 0.
                position -= loadBuffer(false, false, offset, BUFFER_SIZE);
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
        // Clamped at 0. Running past the end of the buffer is handled by the next load.
        linepos = Math.max(0, (linepos + num));
    }

}
