package com.jalvelio.ui.log;

import java.util.function.Consumer;

/**
 * Pages through a log too big to load at once: a position in the file, moved by fractions or by
 * lines, and the lines of one screen from there.
 */
interface BigFileService {

    void load(Consumer<String> consumer, int visibleLines) throws LogFileContentRequestFailedException;

    long getSize();

    /**
     * The position as a fraction of the file, from 0 to 1.
     */
    float getProgress();

    void adjustPosition(float percent);

    void adjustLine(int num);
}
