/*
 * Holds static field schemas for the four indexes: file, volume, system and feature. Each getter
 * returns a new immutable list of Field objects, which Jackson writes as name, type and analyzer
 * objects. Only the file index's path field has an analyzer; NON_NULL drops the key from the
 * others. The names must match the JSON property names of the records sent to each index:
 * getVolumeIndex matches DataStoreAgentVolumeIndexRecord, getSystemIndex matches
 * DataStoreSystemInfo, and getFeatureIndex matches the maps built by the feature services.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The field lists of the indexes a scan writes, sent when an index session is opened or changed.
 */
public final class DataStoreAgentMetaInfo {
    /**
     * One instance is shared by every call. It has an empty stop word list and a token length of
     * 0, so the agent's default length applies.
     */
    private static final Analyzer PATH_ANALYZER = new Analyzer(ImmutableList.of(), 0);

    /**
     * Only static members are used, so no instance is ever made.
     */
    private DataStoreAgentMetaInfo() {
    }

    /**
     * path is the only field given an analyzer. The other fields carry none, so their analyzer key
     * is left out of the JSON.
     */
    public static List<Field> getFileIndex() {
        return ImmutableList.of(
                new Field("path", Type.TEXT, PATH_ANALYZER),
                new Field("name", Type.KEYWORD),
                new Field("extension", Type.KEYWORD),
                new Field("mountPoint", Type.KEYWORD),
                new Field("size", Type.LONG),
                new Field("created", Type.DATE),
                new Field("modified", Type.DATE),
                new Field("selected", Type.BOOLEAN));
    }

    public static List<Field> getVolumeIndex() {
        return ImmutableList.of(
                new Field("mountPoint", Type.KEYWORD),
                new Field("volumeSize", Type.LONG),
                new Field("volumeUsed", Type.LONG),
                new Field("volumeFree", Type.LONG),
                new Field("volumeDataSelected", Type.LONG),
                new Field("volumeFilesSelected", Type.LONG),
                new Field("volumeDataNotSelected", Type.LONG),
                new Field("volumeFilesNotSelected", Type.LONG));
    }

    public static List<Field> getSystemIndex() {
        return ImmutableList.of(
                new Field("hostName", Type.KEYWORD),
                new Field("osName", Type.KEYWORD),
                new Field("osVersion", Type.KEYWORD),
                new Field("osArchitecture", Type.KEYWORD),
                new Field("processorCount", Type.LONG));
    }

    /**
     * items is ARRAY_KEYWORD because both feature services put a list of strings there. totalSize
     * appears only in the file type records, not in the VSS writer ones.
     */
    public static List<Field> getFeatureIndex() {
        return ImmutableList.of(
                new Field("feature", Type.KEYWORD),
                new Field("name", Type.KEYWORD),
                new Field("items", Type.ARRAY_KEYWORD),
                new Field("itemCount", Type.LONG),
                new Field("totalSize", Type.LONG),
                new Field("enabled", Type.BOOLEAN));
    }

    /**
     * How the agent indexes a field's values.
     */
    public enum Type {
        /**
         * Jackson writes each constant by its name, for example "ARRAY_KEYWORD", so renaming a
         * constant changes what the agent receives.
         */
        TEXT, KEYWORD, ARRAY_KEYWORD, LONG, DOUBLE, BOOLEAN, DATE
    }

    /**
     * One field of an index: {"name", "type", "analyzer"}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Field {
        /**
         * The annotations on the private final fields let Jackson serialize a Field without
         * getters.
         */
        @JsonProperty
        private final String name;
        @JsonProperty
        private final Type type;
        @JsonProperty
        private final Analyzer analyzer;

        /**
         * Leaves analyzer null, so this field's JSON has no analyzer key.
         */
        Field(String name, Type type) {
            this(name, type, null);
        }

        Field(String name, Type type, Analyzer analyzer) {
            this.name = name;
            this.type = type;
            this.analyzer = analyzer;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The analyzer of a text field; a maximum token length of 0 keeps the agent's default.
     */
    public static final class Analyzer {
        /**
         * Analyzer has no NON_NULL rule, so both keys are always written. The empty stop word list
         * appears as [].
         */
        @JsonProperty
        private final List<String> stopWords;
        @JsonProperty
        private final int maxTokenLength;

        Analyzer(List<String> stopWords, int maxTokenLength) {
            this.stopWords = stopWords;
            this.maxTokenLength = maxTokenLength;
        }
    }
}
