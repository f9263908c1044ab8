/*
 * Shows each Log in a file list as the date parsed from its file name, in a colour for its type:
 * gray for rollup and analysis, blue for backup, dark green for restore. A name that cannot be
 * parsed, or an unknown type, is shown as the raw lower-cased name in red. Selection then
 * overrides the colours, and the tooltip fills the ui.log.tooltip pattern with the type title, the
 * file name and its formatted size.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.log.Log;
import com.jalvelio.shared.logs.Logs;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.springframework.stereotype.Component;

@Component
class LogFileListCellRenderer extends DefaultListCellRenderer {
    
    private final StringResource strRes;
    private final ByteSizeFormatter byteSizeFormatter;
    
    private SimpleDateFormat displayFormat;
    
    LogFileListCellRenderer(StringResource strRes, ByteSizeFormatter byteSizeFormatter) {
        this.strRes = strRes;
        this.byteSizeFormatter = byteSizeFormatter;
        
        // Day, abbreviated month name, year and 24-hour time, formatted in the default locale.
        displayFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
    }

    @Override
    public java.awt.Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        
        Log log = (Log) value;
        // Lower-cased so the prefix checks below match the file name in any case.
        String s = log.getFull().getName().toLowerCase();
        
        switch (log.getType()) {
            case ROLLUP:
                try {
                    // Rollup names must carry the prefix: the date is the text between "rollup"
                    // and the first dot.
                    String dateStr = s.substring("rollup".length(), s.indexOf("."));
                    Date printDate = Date.from(Logs.parseLogDate(dateStr));
                    setText(displayFormat.format(printDate));
                    setForeground(Color.gray);
                } catch (Exception e) {
                    setText(s);
                    setForeground(Color.red);
                }
                break;
            case BACKUP:
                try {
                    String dateStr;
                    // Backup, restore and analysis names may carry their prefix or start with the
                    // date itself; either way the date runs up to the first dot.
                    if (s.startsWith("backup")) {
                        dateStr = s.substring("backup".length(), s.indexOf("."));
                    } else {
                        dateStr = s.substring(0, s.indexOf("."));
                    }
                    Date printDate = Date.from(Logs.parseLogDate(dateStr));
                    setText(displayFormat.format(printDate));
                    setForeground(Color.blue);
                } catch (Exception e) {
                    setText(s);
                    setForeground(Color.red);
                }
                break;
            case RESTORE:
                try {
                    String dateStr;
                    if (s.startsWith("restore")) {
                        dateStr = s.substring("restore".length(), s.indexOf("."));
                    } else {
                        dateStr = s.substring(0, s.indexOf("."));
                    }
                    Date printDate = Date.from(Logs.parseLogDate(dateStr));
                    setText(displayFormat.format(printDate));
                    setForeground(LogPanel.DARK_GREEN);
                } catch (Exception e) {
                    setText(s);
                    setForeground(Color.red);
                }
                break;
            case SCAN_ANALYSIS:
                try {
                    String dateStr;
                    if (s.startsWith("analysis")) {
                        dateStr = s.substring("analysis".length(), s.indexOf("."));
                    } else {
                        dateStr = s.substring(0, s.indexOf("."));
                    }
                    Date printDate = Date.from(Logs.parseLogDate(dateStr));
                    setText(displayFormat.format(printDate));
                    setForeground(Color.gray);
                } catch (Exception e) {
                    setText(s);
                    setForeground(Color.red);
                }
                break;
            default:
                setText(s);
                setForeground(Color.red);
                break;
        }
        
        // The renderer is reused for every row, so the icon and font are reset each time.
        setIcon(null);
        setFont(list.getFont());

        // Applied after the switch, so a selected row always uses the list's selection foreground
        // instead of its type colour.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
        }

        // The tooltip uses the file name as stored, not the lower-cased form shown in the fallback
        // text.
        setToolTipText(strRes.format(strRes.getString("ui.log.tooltip"),
                                     getLogTitle(log),
                                     log.getFull().getName(),
                                     byteSizeFormatter.format(log.getFull().getSize())));

        return this;
    }
    
    private String getLogTitle(Log log) {
        // Maps the type to its resource key, with the same four cases as the rendering switch.
        switch (log.getType()) {
            case ROLLUP:
                return strRes.getString("ui.log.type.rollup");
            case BACKUP:
                return strRes.getString("ui.log.type.backup");
            case RESTORE:
                return strRes.getString("ui.log.type.restore");
            case SCAN_ANALYSIS:
                return strRes.getString("ui.log.type.analysis");
            default:
                return strRes.getString("ui.log.type.unknown");
        }
    }
}
