/*
 * Says whether log files are attached to a notification mail and which AttachmentType files are
 * meant. The list is stored as passed, without a copy, so it can be null or hold a type twice.
 */
package com.jalvelio.dto.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class AttachmentModel {
    private final boolean enabled;
    private final List<AttachmentType> files;

    @JsonCreator
    public AttachmentModel(@JsonProperty("enabled") boolean enabled,
                           @JsonProperty("files") List<AttachmentType> files) {
        // The flag and the list are independent, so files can be listed while attachments are off.
        this.enabled = enabled;
        this.files = files;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AttachmentType> getFiles() {
        return files;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachmentModel that = (AttachmentModel) o;
        // List equality is order sensitive: [LOG, SUMMARY] does not equal [SUMMARY, LOG].
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(files, that.files);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, files);
    }

    @Override
    public String toString() {
        return "AttachmentModel{" +
                "enabled=" + enabled +
                ", files=" + files +
                '}';
    }
}
