/*
 * Converts Swing borders to and from text, using ColorParser for the line colour. parse splits the
 * text on whitespace. "empty 1,2,3,4" gives insets top 1, left 2, bottom 3, right 4, and "line
 * #FF0000 2" gives a red line of width 2, or width 1 when the width is omitted. stream writes the
 * same two forms back.
 */
package com.jalvelio.util.gui;

import java.awt.Insets;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Reads and writes borders: "empty top,left,bottom,right" and "line #RRGGBB width".
 */
public class BorderParser {
    private final ColorParser colors = new ColorParser();

    public Border parse(String text) throws ParseException {
        // Null text yields no tokens and ends in the final ParseException.
        String[] p = text == null ? new String[0] : text.trim().split("\\s+");
        try {
            if (p.length == 2 && "empty".equalsIgnoreCase(p[0])) {
                String[] n = p[1].split(",");
                // Any count of insets other than four falls through to the ParseException below.
                if (n.length == 4) {
                    return BorderFactory.createEmptyBorder(Integer.parseInt(n[0].trim()), Integer.parseInt(n[1].trim()),
                            Integer.parseInt(n[2].trim()), Integer.parseInt(n[3].trim()));
                }
            } else if ((p.length == 2 || p.length == 3) && "line".equalsIgnoreCase(p[0])) {
                // A bad colour already fails with a ParseException from ColorParser, which passes
                // straight through.
                return BorderFactory.createLineBorder(colors.parse(p[1]), p.length == 3 ? Integer.parseInt(p[2]) : 1);
            }
        } catch (NumberFormatException e) {
            // Bad numbers are reported as ParseException, so callers handle a single exception
            // type.
            throw new ParseException("Not a border: \"" + text + "\"", 0);
        }
        throw new ParseException("Not a border: \"" + text + "\"", 0);
    }

    /**
     * @throws IllegalArgumentException for a kind of border without a written form
     */
    public String stream(Border border) {
        if (border instanceof LineBorder) {
            LineBorder line = (LineBorder) border;
            // The width is always written, even 1, as in "line #FF0000 1", and parse reads that
            // back unchanged.
            return "line " + colors.stream(line.getLineColor()) + " " + line.getThickness();
        }
        if (border instanceof EmptyBorder) {
            Insets i = ((EmptyBorder) border).getBorderInsets();
            // Insets are written in the same top, left, bottom, right order that parse reads.
            return "empty " + i.top + "," + i.left + "," + i.bottom + "," + i.right;
        }
        throw new IllegalArgumentException("Border cannot be written: " + border.getClass().getName());
    }
}
