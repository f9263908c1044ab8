/*
 * One reported problem: a severity level, a key, and the string arguments that go with it.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class Issue {
    private Level level;
    private String key;
    /**
     * Empty by default and filled through getArgs; level and key stay null until set.
     */
    private List<String> args = new ArrayList<>();

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getArgs() {
        return args;
    }
}
