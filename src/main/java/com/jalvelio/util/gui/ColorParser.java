/*
 * Converts Colors to and from text. parse accepts hex after "#" or decimal components separated by
 * commas, and stream writes hex: six digits for an opaque colour, otherwise eight with alpha
 * first.
 */
package com.jalvelio.util.gui;

import java.awt.Color;
import java.text.ParseException;

/**
 * Reads and writes colours as "#RRGGBB", "#AARRGGBB" or "r,g,b[,a]".
 */
public class ColorParser {
    public Color parse(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new ParseException("No colour given", 0);
        }
        String t = text.trim();
        try {
            if (t.startsWith("#")) {
                // Parsing as long keeps eight-digit values above 0x7FFFFFFF, such as "FF000000",
                // from overflowing. More than six digits means the top byte is alpha, so
                // "#80FF0000" is red with alpha 0x80, while with six digits the colour is opaque.
                long v = Long.parseLong(t.substring(1), 16);
                return t.length() > 7 ? new Color((int) v, true) : new Color((int) v);
            }
            String[] p = t.split(",");
            if (p.length == 3 || p.length == 4) {
                // Without a fourth component, alpha defaults to 255, which is opaque.
                return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()), p.length == 4 ? Integer.parseInt(p[3].trim()) : 255);
            }
        } catch (IllegalArgumentException e) {
            // Catching IllegalArgumentException covers both bad numbers and components out of
            // range, such as "300,0,0".
            throw new ParseException("Not a colour: \"" + text + "\"", 0);
        }
        throw new ParseException("Not a colour: \"" + text + "\"", 0);
    }

    public String stream(Color color) {
        // Masking drops alpha for opaque colours, so "#FF0000" and "#80FF0000" both stream back
        // unchanged.
        return color.getAlpha() == 255
                ? String.format("#%06X", color.getRGB() & 0xFFFFFF)
                : String.format("#%08X", color.getRGB());
    }
}
