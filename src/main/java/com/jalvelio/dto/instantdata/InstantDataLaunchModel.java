/*
 * Response giving the launchPath as one string, with value equality on that string.
 */
package com.jalvelio.dto.instantdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Where the instant data was made available.
 */
public class InstantDataLaunchModel {
    private final String launchPath;

    @JsonCreator
    public InstantDataLaunchModel(@JsonProperty("launchPath") String launchPath) {
        // Stored without any check for null or empty. toString prints the value without quotes, so
        // a null shows as launchPath=null.
        this.launchPath = launchPath;
    }

    public String getLaunchPath() {
        return launchPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstantDataLaunchModel that = (InstantDataLaunchModel) o;
        return Objects.equals(launchPath, that.launchPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(launchPath);
    }

    @Override
    public String toString() {
        return "InstantDataLaunchModel{" +
                "launchPath=" + launchPath +
                '}';
    }
}
