package com.jalvelio.util.text;

import java.text.ParseException;
import java.util.Map;

/**
 * Text with variables written "${name}", e.g. "${datadir}/temp".
 */
public class Template {
    private final String text;

    public Template(String text) {
        this.text = text;
    }

    /**
     * The text with each variable replaced by its value's string form.
     *
     * @throws ParseException for a "${" without "}" or a variable the map lacks
     */
    public String replace(Map<String, ?> values) throws ParseException {
        StringBuilder sb = new StringBuilder(text.length());
        int pos = 0;
        int start;
        while ((start = text.indexOf("${", pos)) >= 0) {
            int end = text.indexOf('}', start + 2);
            if (end < 0) {
                throw new ParseException("Unclosed variable in \"" + text + "\"", start);
            }
            String name = text.substring(start + 2, end);
            Object value = values != null ? values.get(name) : null;
            if (value == null) {
                throw new ParseException("Unknown variable \"" + name + "\" in \"" + text + "\"", start);
            }
            sb.append(text, pos, start).append(value);
            pos = end + 1;
        }
        return sb.append(text.substring(pos)).toString();
    }
}
