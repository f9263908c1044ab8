package com.jalvelio.common.issue;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;

import org.slf4j.Logger;

import java.util.Arrays;
import java.util.Objects;

/**
 * A problem met during a task: a level, a string resource key and the arguments for the key's
 * placeholders. Issues with the same level, key and arguments are equal.
 */
public final class Issue {

    private final Level level;
    private final String key;
    private final String[] args;

    public Issue(Level level, String key, Object... args) {
        this.level = checkNotNull(level, "level");
        this.key = checkNotNull(key, "key");
        this.args = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
    }

    public static Issue warning(String key, Object... args) {
        return new Issue(Level.warning, key, args);
    }

    public static Issue error(String key, Object... args) {
        return new Issue(Level.error, key, args);
    }

    public static Issue fatal(String key, Object... args) {
        return new Issue(Level.fatal, key, args);
    }

    public Level getLevel() {
        return level;
    }

    public String getKey() {
        return key;
    }

    public String[] getArgs() {
        return args.clone();
    }

    /** The localized text, the key's pattern filled with the arguments. */
    public String format(StringResource strRes) {
        return strRes.format(key, (Object[]) args);
    }

    /** Logs the localized text at the level's log level: warn for warnings, error otherwise. */
    public void logIssue(StringResource strRes, Logger logger) {
        if (level == Level.warning) {
            logger.warn(format(strRes));
        } else {
            logger.error(format(strRes));
        }
    }

    /** Logs the localized text with the exception that caused it, then hands the issue on. */
    public void log(IssueHandler issueHandler, StringResource strRes, Logger logger, Exception cause) {
        if (level == Level.warning) {
            logger.warn(format(strRes), cause);
        } else {
            logger.error(format(strRes), cause);
        }
        issueHandler.handle(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Issue)) {
            return false;
        }
        Issue other = (Issue) o;
        return level == other.level && key.equals(other.key) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return level + ":" + key + Arrays.toString(args);
    }
}
