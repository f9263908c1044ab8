/*
 * Renders each log line as a label coloured by its LogLineType. Errors and warnings get fixed red
 * or orange colours, lighter when selected, and their leading tag is moved so the time comes
 * first, followed by a localized label. Other typed lines lose everything up to the first colon
 * and the character after it, and lines without a type appear unchanged.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LogCellRenderer extends JLabel implements ListCellRenderer<String> {

    private final Color selectionBackgroundColour = new Color(51, 51, 51);
    private final Color warningColour = new Color(230, 150, 0);
    private final Color errorColour = new Color(255, 0, 0);
    private final Color selectionWarningColour = new Color(255, 200, 50);
    private final Color selectionErrorColour = new Color(255, 100, 100);

    private final StringResource strRes;

    @Autowired
    LogCellRenderer(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public java.awt.Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean selected, boolean cellHasFocus) {
        
        setFont(list.getFont());
        
        setBackground(selected ? selectionBackgroundColour : list.getBackground());
        // A JLabel paints no background unless it is opaque, so the selection colour would not
        // show without this.
        setOpaque(true);
        
        // A blank, not an empty text: an empty label has no height, and BigLogViewer measures the
        // line height from the first row.
        if (value.length() == 0) { setText(" "); return this; }
        
        String textToDisplay;
        LogLineType lineType = LogLineType.lineTypeOf(value);
        
        if (lineType == null) {
            textToDisplay = value;
            setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        } else {        
            if (lineType == LogLineType.ERROR) {
                // "ERROR : 12:34:56 disk full" becomes "12:34:56 " plus the ui.log.error text plus
                // " disk full".
                textToDisplay = value.replaceAll("^(ERROR\\s+:|Error:)\\s+(\\d{2}:\\d{2}:\\d{2})", "$2 " + strRes.getString("ui.log.error"));
                setForeground(selected ? selectionErrorColour : errorColour);
            } else if (lineType == LogLineType.WARNING) {
                textToDisplay = value.replaceAll("^(WARN\\s+:|Warning:)\\s+(\\d{2}:\\d{2}:\\d{2})", "$2 " + strRes.getString("ui.log.warning"));
                setForeground(selected ? selectionWarningColour : warningColour);
            } else {
                // "INFO: started" becomes "started": the text after the colon and the one
                // character following it.
                textToDisplay = value.substring(value.indexOf(":") + 2);
                setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            }            
        }

        setText(textToDisplay);

        return this;
    }

}
