/*
 * A File whose path is a template expanded with a parameter map, keeping the raw template.
 */
package com.jalvelio.util.file;

import com.jalvelio.util.text.Template;

import java.io.File;
import java.text.ParseException;
import java.util.Map;

public final class TemplatePath extends File {

    private final String template;

    public TemplatePath(String template, Map<String,?> params) throws ParseException {
        super(new Template(template).replace(params));
        this.template = template;
    }

    public final String getTemplate() {
        return template;
    }

    @Override
    public String toString() {
        return template;
    }
}
