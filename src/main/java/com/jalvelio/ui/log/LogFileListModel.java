/*
 * Read-only list model over a caller-supplied list of Log entries, which the constructor sorts in
 * place so the newest date comes first. The date is read from the file name by stripping a known
 * prefix and the extension, and it is compared as text.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;

import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

class LogFileListModel extends AbstractListModel<Log> {
    
    private final List<Log> logs;
    
    LogFileListModel(List<Log> logs) {
        this.logs = logs;
        // List.sort reorders the caller's list itself, so the caller sees the new order too.
        this.logs.sort(SORT_BY_DATE_REVERSE_COMPARATOR);
    }
    
    private static final Comparator<Log> SORT_BY_DATE_REVERSE_COMPARATOR = new Comparator<Log>() {
        
        @Override
        public int compare(Log log1, Log log2) {
            // only by date
            String name1 = log1.getFull().getName().toLowerCase();
            String name2 = log2.getFull().getName().toLowerCase();
            int start1 = 0;
            start1 = findPosition(name1, start1);
            int dot1 = name1.indexOf('.');
            int start2 = 0;
            start2 = findPosition(name2, start2);
            int dot2 = name2.indexOf('.');
            String dateStr1 = (dot1 > 0 ? name1.substring(start1, dot1) : name1);
            String dateStr2 = (dot2 > 0 ? name2.substring(start2, dot2) : name2);
            // The arguments are swapped for descending order. Only the first dot ends the date; a
            // name with no dot, or one starting with a dot, is compared whole, prefix included.
            int result = dateStr2.compareTo(dateStr1);
            
            // rollup is always later for the same date
            if (result == 0 && name1.startsWith("rollup")) return -1;
            if (result == 0 && name2.startsWith("rollup")) return 1;
            return result;
        }
        
        // Returns the length of the recognised prefix, or the given position when none matches.
        private int findPosition(String name, int position) {
            if (name.startsWith("backup")) {
                position = "backup".length();
            } else if (name.startsWith("restore")) {
                position = "restore".length();
            } else if (name.startsWith("rollup")) {
                position = "rollup".length();
            } else if (name.startsWith("analysis")) {
                position = "analysis".length();
            }
            return position;
        }
        
    };
    
    @Override
    public Log getElementAt(int index) {
        return logs.get(index);
    }
    
    @Override
    public int getSize() {
        return logs.size();
    }
    
    public int indexOf(Log item) {
        if (item == null) return -1;
        // Several logs can share a date, so the match is made on the full file's name, not the
        // date, nor its size, which grows while the log is written. Any miss is reported as -1.
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).getFull().getName().equals(item.getFull().getName())) return i;
        }
        return -1;
    }

}
