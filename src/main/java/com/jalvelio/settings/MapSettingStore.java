/*
 * Keeps setting values as strings in a hash map keyed by each setting's key, and converts them
 * through two visitors. getValue creates a parsing visitor for each call and lets the setting
 * dispatch to the visit for its own type. It returns the parsed object, or null when the key is
 * absent, so the typed setting can fall back to its default. setValue works the same way with a
 * formatting visitor that writes the text form, and reset deletes the key.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A setting store that keeps its values in a {@link java.util.Map}.
 */
public class MapSettingStore extends SettingStore {

    /**
     * A setting visitor that fetches and parses setting values.
     */
    private static class ParseSettingVisitor implements SettingVisitor {

        private final Map<String, String> settings;
        /**
         * Result of the most recent visit; null when the key had no entry.
         */
        private Object value;


        public ParseSettingVisitor(Map<String, String> settings) {
            this.settings = settings;
        }


        public Object getValue() {
            return value;
        }


        @Override
        public void visit(BooleanSetting setting) {
            String raw = settings.get(setting.getKey());
            // Boolean.parseBoolean yields true only for "true" in any letter case, so stored text
            // such as "yes" reads as false rather than failing.
            value = (raw == null) ? null : Boolean.parseBoolean(raw);
        }

        @Override
        public void visit(IntegerSetting setting) {
            String raw = settings.get(setting.getKey());
            // Integer.parseInt throws NumberFormatException for text like "12a" or numbers outside
            // int range, and the exception escapes getValue.
            value = (raw == null) ? null : Integer.parseInt(raw);
        }

        @Override
        public void visit(LongSetting setting) {
            String raw = settings.get(setting.getKey());
            value = (raw == null) ? null : Long.parseLong(raw);
        }

        @Override
        public void visit(StringSetting setting) {
            value = settings.get(setting.getKey());
        }

        @Override
        public void visit(EnumSetting<?> setting) {
            // The name is handed out; EnumSetting turns it into the constant.
            value = settings.get(setting.getKey());
        }
    }

    /**
     * A setting visitor that formats and stores setting values.
     */
    private static class FormatSettingVisitor implements SettingVisitor {

        private final Map<String, String> settings;
        private final Object value;


        public FormatSettingVisitor(Map<String, String> settings, Object value) {
            this.settings = settings;
            this.value = value;
        }


        @Override
        public void visit(BooleanSetting setting) {
            // The cast unboxes, so value must be a Boolean or the write fails with
            // ClassCastException.
            String raw = Boolean.toString((boolean)value);
            settings.put(setting.getKey(), raw);
        }

        @Override
        public void visit(IntegerSetting setting) {
            String raw = Integer.toString((int)value);
            settings.put(setting.getKey(), raw);
        }

        @Override
        public void visit(LongSetting setting) {
            String raw = Long.toString((long)value);
            settings.put(setting.getKey(), raw);
        }

        @Override
        public void visit(StringSetting setting) {
            settings.put(setting.getKey(), (String)value);
        }

        @Override
        public void visit(EnumSetting<?> setting) {
            // The constant's name is stored, so RED becomes "RED", and reading returns that name
            // unchanged.
            settings.put(setting.getKey(), ((Enum<?>)value).name());
        }
    }


    //-------------------------------------------------------------------------

    private final Map<String, String> settings = Maps.newHashMap();


    public MapSettingStore() {
    }


    @Override
    public Object getValue(Setting setting) {
        Preconditions.checkNotNull(setting, "setting");

        ParseSettingVisitor v = new ParseSettingVisitor(settings);
        setting.accept(v);
        return v.getValue();
    }

    @Override
    public void setValue(Setting setting, Object value) {
        Preconditions.checkNotNull(setting, "setting");
        // Null is refused because the formatting visitor casts and unboxes the value; reset clears
        // a value instead.
        Preconditions.checkNotNull(value, "value");

        FormatSettingVisitor v = new FormatSettingVisitor(settings, value);
        setting.accept(v);
    }

    @Override
    public void reset(Setting setting) {
        Preconditions.checkNotNull(setting, "setting");

        // Once the key is gone, reads return null and the setting's default applies again.
        settings.remove(setting.getKey());
    }
}
