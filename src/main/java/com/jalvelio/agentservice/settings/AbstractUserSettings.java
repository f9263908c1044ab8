/*
 * Keeps user settings in a caller-supplied map and adds typed getters and setters, a throttled
 * refresh check and a plain text format on top of it. Most reads and writes call doRefresh first,
 * which runs refresh at most once per interval and skips it while put has recorded a change that
 * save has not yet cleared. parse reads key=value lines (with # comments and backslash escapes)
 * into the map through put, and toString writes the map back in the same format plus a line
 * listing the profiled keys, so the two round-trip. Typed getters fall back to their default for
 * missing or blank values and convert others through Cast.cast.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.util.text.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The default implementation for the UserSettings interface, backed by a {@link Map} for all
 * configuration values.<br>
 * <p>
 * The behaviour of this class may be customized with subclasses to provide custom logic for
 * persisting the settings.<br>
 * <br>
 * <b>Implementational note:</b><br>
 * The provided {@link Map} instance in the constructor is the actual internal map that will be
 * used for storing settings and is thusly NOT deep-cloned, copied or otherwise duplicated in any
 * way.<br>
 * <p>
 * It is advisable to have some <u>structural</u>-lock of the parent class when this class is used
 * by a parent as it's core settings storage container.<br>
 * The class does however internally make use of synchronization in it's methods using the class
 * itself as a monitor. This applies to ANY subclass since the monitor is always the
 * AbstractUserSettings.class instance, so be careful what you synchronize on there to avoid a
 * deadlock!!!<br>
 */
abstract class AbstractUserSettings implements UserSettings {
    /**
     * Default refresh interval: 1000 * 15 = 15000 ms.
     */
    private static final long DEFAULT_REFRESH_INTERVAL_MS = 1000L * 15L;

    static final String PROFILING_ON_BOOL = "profiling.on";

    /**
     * Key that parse and toString treat as the list of profiled setting names rather than as a
     * setting; parse matches it ignoring case and never stores it in the map.
     */
    private static final String ALL_PROFILED_SETTINGS = "internal.all.profiled.settings";

    /**
     * Profiled setting names, trimmed and lower-cased, mapped to the value each had when parse
     * last ran; rebuilt on every non-null parse call.
     */
    final Map<String, Object> profiledSettings = new HashMap<>();

    private final Map<String, Object> settings;

    /**
     * Earliest time in ms at which doRefresh checks again; it starts at 0, so the first call
     * proceeds.
     */
    private long nextCheckTime;

    /**
     * Both are in ms since the epoch; lastModificationTime is set by put on an actual change and
     * reset to 0 by save.
     */
    private long lastRefreshTime;
    private long lastModificationTime;

    private final long refreshIntervalMS;

    /**
     * @param settings the Map used for internal settings storage. Note that this object is used as
     *                 the actual internal storage (not cloned) by this object. Therefore it should
     *                 never be reused in any other context.
     */
    AbstractUserSettings(final Map<String, Object> settings) {
        this.settings = settings;
        this.refreshIntervalMS = DEFAULT_REFRESH_INTERVAL_MS;
    }

    @Override
    public void save() throws IOException {
        // Resetting the modification time to 0 lifts the block that pending changes place on
        // doRefresh.
        this.lastModificationTime = 0;
    }

    @Override
    public void clear() {
        this.settings.clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        return this.settings.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return this.settings.containsValue(value);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return this.settings.entrySet();
    }

    @Override
    public Object get(final Object key) {
        // get refreshes before reading, while containsKey, containsValue, entrySet, keySet,
        // isEmpty and clear use the map without refreshing.
        this.doRefresh();
        return this.settings.get(key);
    }

    @Override
    public final boolean getBoolean(final String key, final boolean defaultValue) {
        // The default's runtime class, Boolean, is the conversion target, so a stored value of
        // another type goes through Cast.cast.
        return this.get(key, Boolean.valueOf(defaultValue)).booleanValue();
    }

    @Override
    public final int getInt(final String key, final int defaultValue) {
        return this.get(key, Integer.class, Integer.valueOf(defaultValue)).intValue();
    }

    @Override
    public final long getLong(final String key, final long defaultValue) {
        return this.get(key, Long.class, Long.valueOf(defaultValue)).longValue();
    }

    @Override
    public final String getString(final String key) {
        // A missing or blank value yields the empty string.
        return this.get(key, String.class, "");
    }

    @Override
    public final String getString(final String key, final String defaultValue) {
        return this.get(key, String.class, defaultValue);
    }

    @Override
    public boolean isEmpty() {
        return this.settings.isEmpty();
    }

    boolean isProfilingUsed() {
        // Profiling counts as on unless the key holds a non-blank value that converts to false.
        return this.getBoolean(PROFILING_ON_BOOL, true);
    }

    @Override
    public Set<String> keySet() {
        return this.settings.keySet();
    }

    /**
     * @return the time of the last modification that occurred to any settings stored in this
     *     instance.
     */
    private long lastModificationTime() {
        return this.lastModificationTime;
    }

    /**
     * @return the time of the last refresh/read operation of the settings contents. The interval
     *     between these refreshes is controlled by the refresh interval, which defaults to
     *     {@value #DEFAULT_REFRESH_INTERVAL_MS} ms.
     */
    private long lastRefreshTime() {
        return this.lastRefreshTime;
    }

    private void refresh() {
        /*
         * Does nothing: no external storage is read here, so a refresh only amounts to the
         * bookkeeping of the time stamps in doRefresh().
         */
    }

    /**
     * The unsynchronized time check lets calls within the interval return without taking the
     * class-wide lock.
     */
    private void doRefresh() {
        if (this.nextCheckTime > System.currentTimeMillis()) {
            return;
        }
        synchronized (AbstractUserSettings.class) {
            // An interval of zero or less turns refreshing off.
            if (this.refreshIntervalMS <= 0) {
                return;
            }
            // While put has changed a value at or after the last refresh and save has not reset
            // the time, no refresh runs; nextCheckTime stays unchanged here, so later calls check
            // again.
            if ((this.lastModificationTime() > 0)
                    && (this.lastModificationTime() >= this.lastRefreshTime())) {
                return;
            }
            try {
                this.nextCheckTime = System.currentTimeMillis() + this.refreshIntervalMS;
                refresh();
            } finally {
                // Set again in finally so the next check is scheduled a full interval after
                // refresh ends, even if it throws.
                this.nextCheckTime = System.currentTimeMillis() + this.refreshIntervalMS;
                this.lastRefreshTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Parses key=value lines into an insertion-ordered map of strings; null text gives an empty
     * map. Example: "# a=b" has # before = and is dropped; "a = x # c" has = first, so the # stays
     * and gives key a with value "x # c"; "flag" gives key flag with value "".
     */
    private static Map<String, Object> parseTextAsMap(final String text) {
        if (text == null) {
            return Collections.emptyMap();
        }
        final Map<String, Object> result = new LinkedHashMap<>();
        for (String line : StringUtils.splitLines(text, false)) {
            int cmt = line.indexOf('#');
            int eq = line.indexOf('=');
            // A # starts a comment only when it comes before any =, so values may contain #; the
            // remaining text then becomes a key with an empty value.
            if ((cmt >= 0) && ((eq < 0) || (cmt < eq))) {
                line = line.substring(0, cmt);
                eq = -1;
            }
            final String key = (eq < 0 ? line : line.substring(0, eq)).trim();
            // Escapes are decoded after trimming, so an encoded \t at either end survives while
            // literal surrounding whitespace is lost.
            final String val = decode((eq < 0 ? "" : line.substring(eq + 1)).trim());
            if (key.length() > 0) {
                result.put(key, val);
            }
        }
        return result;
    }

    private static String mapToText(final Map<String, Object> values) {
        if (values == null) {
            return "";
        }
        // Capacity guess of 40 characters per entry; it only affects allocation.
        final StringBuilder result = new StringBuilder(values.size() * 40);
        for (final String key : values.keySet()) {
            if ((key == null) || (key.trim().length() == 0)) {
                continue;
            }
            // Null or blank keys are skipped above; each value is formatted by Cast.format and
            // escaped so it stays on one CRLF-terminated line.
            final String value = encode(Cast.format(values.get(key)));
            result.append(key);
            result.append('=');
            result.append(value);
            result.append("\r\n");
        }
        return result.toString();
    }

    /**
     * Keys with these prefixes form lists whose entries parse removes when the parsed text no
     * longer names them.
     */
    private static final String[] LIST_KEY_PREFIXES = {"mandatory.file."};

    private boolean isListKey(final String key) {
        for (final String prefix : LIST_KEY_PREFIXES) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes through the keySet iterator, which deletes from the backing map directly, without
     * put's bookkeeping.
     */
    private void removeListKeys(final Map<String, Object> parsed) {
        final Iterator<String> iterator = this.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            if (this.isListKey(key)) {
                if (!parsed.containsKey(key)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the count of entries passed to put, excluding the profiled-list key, including
     * unchanged values. Null text returns 0 and leaves the map and profiled set untouched;
     * otherwise the profiled set is rebuilt even when the text has no list line.
     */
    @Override
    public final int parse(final String text) {
        if (text == null) {
            return 0;
        }
        int result = 0;
        String[] profiled = null;
        final Map<String, Object> tmp = parseTextAsMap(text);
        for (final Map.Entry<String, Object> entry : tmp.entrySet()) {
            final String key = entry.getKey();
            String val = Cast.toString(entry.getValue());
            if (key == null) {
                continue;
            }
            if (key.length() <= 0) {
                continue;
            }

            if (key.equalsIgnoreCase(ALL_PROFILED_SETTINGS)) {
                if (val != null) {
                    if (val.startsWith("[")) {
                        val = val.substring(1);
                    }
                    if (val.endsWith("]")) {
                        val = val.substring(0, val.length() - 1);
                    }
                    val = val.trim();
                    if (val.length() > 0) {
                        // Example: "[a; B, c]" loses its brackets, ; becomes , and the split gives
                        // "a", " B", " c", which the loop below trims and lower-cases to a, b, c.
                        profiled = val.replaceAll(";", ",").split(",");
                    }
                }
            } else {
                this.put(key, val);
                result++;
            }
        }
        // Runs after all puts so list keys present in the text survive and only stale ones go.
        this.removeListKeys(tmp);
        this.profiledSettings.clear();
        if (profiled != null) {
            for (String p : profiled) {
                if (p == null) {
                    continue;
                }
                p = p.trim().toLowerCase();
                if (p.length() == 0) {
                    continue;
                }
                // The value is looked up under the lower-cased name after all puts, so a setting
                // stored under a mixed-case key records null.
                this.profiledSettings.put(p, this.get(p));
            }
        }
        return result;
    }

    @Override
    public Object put(final String key, final Object value) {
        this.doRefresh();
        // Equal or identical values return early without touching the map or lastModificationTime,
        // so rewriting an unchanged value does not block refresh.
        final Object result = this.settings.get(key);
        if (result == value) {
            return result;
        }
        if ((result != null) && (value != null) && (result.equals(value))) {
            return result;
        }
        // Bookkeeping:
        try {
            return this.settings.put(key, value);
        } finally {
            // Recorded in finally so the time is updated even when the map's put throws.
            this.lastModificationTime = System.currentTimeMillis();
        }
    }

    @Override
    public void putAll(final Map<? extends String, ? extends Object> t) {
        this.doRefresh();
        // putAll and remove change the map without setting lastModificationTime.
        this.settings.putAll(t);
    }

    @Override
    public Object remove(final Object key) {
        this.doRefresh();
        return this.settings.remove(key);
    }

    @Override
    public final void setBoolean(final String key, final boolean value) {
        this.put(key, Boolean.valueOf(value));
    }

    @Override
    public final void setInt(final String key, final int value) {
        this.put(key, Integer.valueOf(value));
    }

    @Override
    public final void setLong(final String key, final long value) {
        this.put(key, Long.valueOf(value));
    }

    @Override
    public void setProfilingUsed(final boolean profilingUsed) {
        this.setBoolean(PROFILING_ON_BOOL, profilingUsed);
    }

    @Override
    public final void setString(final String key, final String value) {
        this.put(key, value);
    }

    @Override
    public int size() {
        this.doRefresh();
        return this.settings.size();
    }

    @Override
    public final String toString() {
        this.doRefresh();
        // Profiled names are written as Arrays.toString output such as "[a, b]", which parse
        // accepts through its bracket stripping and comma split.
        return mapToText(this.settings)
                + "\r\n"
                + ALL_PROFILED_SETTINGS
                + "="
                + Arrays.toString(this.profiledSettings.keySet().toArray())
                + "\r\n";
    }

    @Override
    public Collection<Object> values() {
        this.doRefresh();
        return this.settings.values();
    }

    /**
     * Escapes newline, carriage return, tab and backslash so a value fits on one line; decode
     * reverses this, and null becomes the empty string.
     */
    private static String encode(final String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder(value.length() + 10);
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                case '\\':
                    result.append("\\\\");
                    break;
                default:
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }

    private static String decode(final String value) {
        final StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // A lone trailing backslash is kept as is.
            if ((c != '\\') || (i + 1 >= value.length())) {
                result.append(c);
                continue;
            }
            final char n = value.charAt(++i);
            switch (n) {
                case 'n':
                    result.append('\n');
                    break;
                case 'r':
                    result.append('\r');
                    break;
                case 't':
                    result.append('\t');
                    break;
                case '\\':
                    result.append('\\');
                    break;
                default:
                    // Unknown escapes keep both characters, so \x decodes to \x unchanged.
                    result.append(c).append(n);
                    break;
            }
        }
        return result.toString();
    }

    @Override
    public boolean isProfiled(final String key) {
        this.doRefresh();
        // Names are matched after trimming and lower-casing, as parse stores them; a null key
        // throws NullPointerException.
        return this.profiledSettings.containsKey(key.trim().toLowerCase());
    }

    public final <T> T get(final String key, final Class<T> clazz, final T defaultValue) {
        this.doRefresh();
        if (clazz == null) {
            throw new IllegalArgumentException("No target class specified");
        }
        final Object result = this.get(key);
        // Prefer the default value in case the existing value is an empty (trimmed) string
        if ((result instanceof String) && (result.toString().trim().length() == 0)) {
            return defaultValue;
        }
        if (result == null) {
            return defaultValue;
        }
        // Blank strings and null already returned the default above; any other value is converted
        // by Cast.cast to clazz.
        return Cast.cast(result, clazz);
    }

    protected final <T> T get(final String key, final T defaultValue) {
        if (defaultValue == null) {
            throw new IllegalArgumentException("Default value must be specified");
        }
        // The target type comes from the default's runtime class, which is why a null default is
        // rejected above.
        @SuppressWarnings("unchecked")
        final Class<T> clazz = (Class<T>) defaultValue.getClass();
        return this.get(key, clazz, defaultValue);
    }
}
