package com.jalvelio.selection.schema;

/**
 * One method per filter template subclass, reached through FilterTemplate.accept.
 */
public interface FilterTemplateVisitor {
    void visit(NameFilterTemplate filter);

    void visit(TimeFilterTemplate filter);
}
