/*
 * Mutable Jackson bean describing one backup by its type, time, path and payload type, each field
 * carrying required JSON property metadata. A read-only flag is derived from the type and kept out
 * of serialized output. Equality and hashing cover all four fields.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class BackupInfo {

    @JsonProperty(required = true)
    private BackupType type;
    @JsonProperty(required = true)
    private Instant date;
    @JsonProperty(required = true)
    private String path;
    @JsonProperty(required = true)
    private PayloadType payloadType;

    public BackupType getType() {
        return type;
    }

    public void setType(BackupType value) {
        this.type = value;
    }

    /**
     * JsonIgnore keeps this derived value out of JSON, so it is neither written nor expected on
     * input.
     */
    @JsonIgnore
    public boolean isReadOnly() {
        // True for exactly the six listed types, for example OFFLINE or STALE. Any other type
        // gives false, and so does a null type, because every == test fails.
        return type == BackupType.OFFLINE
                || type == BackupType.IMPORT_PENDING
                || type == BackupType.FINALISE_PENDING
                || type == BackupType.UNCLASSIFIED
                || type == BackupType.UNKNOWN
                || type == BackupType.STALE;
    }

    public Instant getDate() {
        return date;
    }

    public void setDate(Instant value) {
        this.date = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(PayloadType value) {
        this.payloadType = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BackupInfo that = (BackupInfo) o;
        // date and path are dereferenced directly, so both must be set on this instance before
        // equals is called. The enum fields are compared by identity, which is safe for null.
        if (!date.equals(that.date))
            return false;
        if (!path.equals(that.path))
            return false;
        if (payloadType != that.payloadType)
            return false;
        if (type != that.type)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four fields in type, date, path, payload order with the usual multiplier of
        // 31. Every field must be non-null here, including both enum fields.
        int result = type.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + payloadType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BackupInfo{" +
                "type=" + type +
                ", date=" + date +
                ", path='" + path + '\'' +
                ", payloadType=" + payloadType +
                '}';
    }
}
