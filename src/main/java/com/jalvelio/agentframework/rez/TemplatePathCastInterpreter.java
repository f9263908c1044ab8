/*
 * Converts between template strings and TemplatePath values for the Cast framework, resolving
 * template variables from the supplier each time a string is converted.
 */
package com.jalvelio.agentframework.rez;

import com.jalvelio.util.file.TemplatePath;
import com.jalvelio.util.type.Cast;
import com.google.common.base.Supplier;

import java.text.ParseException;
import java.util.Map;

/**
 * Cast interpreter for string to template path
 */
public class TemplatePathCastInterpreter extends Cast.Interpreter<TemplatePath> {

  private final Supplier<Map<String, ?>> templatePathVars;

  public TemplatePathCastInterpreter(Supplier<Map<String, ?>> templatePathVars) {
    this.templatePathVars = templatePathVars;
  }

  @Override
  public Object toStdValue(TemplatePath value) {
    return value.getTemplate();
  }

  @Override
  public Object setValue(TemplatePath object, Object value) {
    try {
      // The existing object is ignored and the supplier is read on every call, so the current
      // variables are used; a template that fails to parse yields null.
      return new TemplatePath(value.toString(), (Map) templatePathVars.get());
    } catch (ParseException e) {
      return null;
    }
  }
}
