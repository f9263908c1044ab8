/*
 * A mutable per-volume record. The mount point is fixed at construction, and each counter keeps 0
 * until its setter is called. Setters store values as given, with no range checks. Through
 * @JsonAnyGetter, Jackson writes every dynamic entry as a top-level property beside the fixed
 * ones, so the agent sees them as ordinary fields.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.TreeMap;

/**
 * One volume's entry in the volume_info index. Besides the fixed fields it carries dynamic ones
 * (such as the excluded counts per reason), written as fields of their own.
 */
public class DataStoreAgentVolumeIndexRecord implements VolumeRecord {
    @JsonProperty
    private final String mountPoint;
    @JsonProperty
    private long volumeSize;
    @JsonProperty
    private long volumeUsed;
    @JsonProperty
    private long volumeFree;
    @JsonProperty
    private long volumeDataSelected;
    @JsonProperty
    private long volumeFilesSelected;
    @JsonProperty
    private long volumeDataNotSelected;
    @JsonProperty
    private long volumeFilesNotSelected;
    /**
     * A TreeMap keeps the dynamic properties in name order, so their output order is the same from
     * run to run. As a TreeMap it throws on a null name.
     */
    private final Map<String, Object> dynamic = new TreeMap<>();

    public DataStoreAgentVolumeIndexRecord(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    @Override
    public String getMountPoint() {
        return mountPoint;
    }

    public void setVolumeSize(long volumeSize) {
        this.volumeSize = volumeSize;
    }

    public void setVolumeUsed(long volumeUsed) {
        this.volumeUsed = volumeUsed;
    }

    public void setVolumeFree(long volumeFree) {
        this.volumeFree = volumeFree;
    }

    public void setVolumeDataSelected(long volumeDataSelected) {
        this.volumeDataSelected = volumeDataSelected;
    }

    public void setVolumeFilesSelected(long volumeFilesSelected) {
        this.volumeFilesSelected = volumeFilesSelected;
    }

    public void setVolumeDataNotSelected(long volumeDataNotSelected) {
        this.volumeDataNotSelected = volumeDataNotSelected;
    }

    public void setVolumeFilesNotSelected(long volumeFilesNotSelected) {
        this.volumeFilesNotSelected = volumeFilesNotSelected;
    }

    /**
     * A repeated name overwrites the earlier value.
     */
    public void setDynamic(String name, Object value) {
        dynamic.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getDynamic() {
        // Returns the live map, so changes made through it change the record.
        return dynamic;
    }
}
