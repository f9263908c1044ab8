package com.jalvelio.selection.schema;

/**
 * A filter on items last modified before time, in milliseconds since the epoch.
 */
public class TimeFilterTemplate extends FilterTemplate {
    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void accept(FilterTemplateVisitor visitor) {
        visitor.visit(this);
    }
}
