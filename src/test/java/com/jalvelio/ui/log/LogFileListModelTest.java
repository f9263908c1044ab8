package com.jalvelio.ui.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogType;
import com.google.common.collect.Lists;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class LogFileListModelTest {

    private static Log log(String name, LogType type, long size) {
        return new Log(name, type, new LogContent(LogContentType.FULL, name, size), Optional.empty());
    }

    /** The name of the log that a refreshed list, read from the server, selects for the previous one. */
    private static String reselected(Log previous, Log... refreshed) {
        LogFileListModel model = new LogFileListModel(Lists.newArrayList(refreshed));
        return model.getElementAt(model.indexOf(previous)).getFull().getName();
    }

    /** A backup and a restore started in the same second: the refreshed list keeps the restore. */
    @Test
    void theSelectedLogIsFoundAmongLogsOfTheSameDate() {
        assertEquals("restore20240301101500.log", reselected(log("restore20240301101500.log", LogType.RESTORE, 20),
                log("backup20240301101500.log", LogType.BACKUP, 10), log("restore20240301101500.log", LogType.RESTORE, 20)));
    }

    /** The log being written has grown since the list was last read. */
    @Test
    void theSelectedLogIsFoundAfterItGrew() {
        assertEquals("backup20240301101500.log", reselected(log("backup20240301101500.log", LogType.BACKUP, 1024),
                log("rollup20240301101500.log", LogType.ROLLUP, 10), log("backup20240301101500.log", LogType.BACKUP, 2048)));
    }
}
