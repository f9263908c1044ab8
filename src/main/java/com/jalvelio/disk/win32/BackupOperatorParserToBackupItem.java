package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemMetaStream;

import java.util.Iterator;

/**
 * A parser that has already prepared meta streams of the item, to be served before the streams it
 * reads.
 */
interface BackupOperatorParserToBackupItem extends BackupOperatorParser {
    Iterator<ItemMetaStream> getMetaStreamIterator();
}
