package com.jalvelio.agentframework.backup.ana;

import java.io.Serializable;

/**
 * How often one warning or error (by message key) came up in an analysis.
 */
public class AnalysisItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private int count;

    public AnalysisItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
