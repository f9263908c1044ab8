/*
 * Holds one Windows user profile as read from the registry: its SID, profile image path and
 * optional temp path. Setters are package-private, so the loader in this package fills an instance
 * after construction, and any field not set stays null. equals and hashCode use null-aware
 * comparison over all three fields, so two profiles with identical values, nulls included, are
 * equal.
 */
package com.jalvelio.service.selectionmodel;

import java.util.Objects;

public class UserProfile {
    private String sid;

    private String profileImagePath;
    private String profileTempPath;

    public String getSid() {
        return sid;
    }

    void setSid(String sid) {
        this.sid = sid;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    void setProfileImagePath(String profileImagePath) {
        this.profileImagePath = profileImagePath;
    }

    /**
     * Package-private; the configurator reads it to build temp-directory exclusions after
     * replacing %UserProfile% with the image path.
     */
    String getProfileTempPath() {
        return profileTempPath;
    }

    void setProfileTempPath(String profileTempPath) {
        this.profileTempPath = profileTempPath;
    }

    @Override
    public String toString() {
        return "UserProfile{" +
                "sid='" + sid + '\'' +
                ", profileImagePath='" + profileImagePath + '\'' +
                ", profileTempPath='" + profileTempPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfile that = (UserProfile) o;
        return Objects.equals(sid, that.sid) &&
                Objects.equals(profileImagePath, that.profileImagePath) &&
                Objects.equals(profileTempPath, that.profileTempPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sid, profileImagePath, profileTempPath);
    }
}
