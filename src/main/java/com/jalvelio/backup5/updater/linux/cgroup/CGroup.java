/*
 * Immutable value for one line of a process cgroup listing: the numeric hierarchy id, the
 * hierarchy label, and the cgroup path within it. equals and hashCode use all three fields, so two
 * lines that differ only in path are distinct.
 */
package com.jalvelio.backup5.updater.linux.cgroup;

import java.util.Objects;

final class CGroup {
    private final int _id;
    private final String _hierarchy;
    private final String _cgroup;

    CGroup(int id, String hierarchy, String cgroup) {
        _id = id;
        _hierarchy = hierarchy;
        _cgroup = cgroup;
    }

    public int getId() {
        return _id;
    }

    public String getHierarchy() {
        return _hierarchy;
    }

    /**
     * Path of the cgroup within its hierarchy, as read from the listing, for example
     * "/system.slice/backuppro.service".
     */
    public String getCGroup() {
        return _cgroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CGroup cGroup = (CGroup) o;
        return _id == cGroup._id && Objects.equals(_hierarchy, cGroup._hierarchy) && Objects.equals(_cgroup, cGroup._cgroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _hierarchy, _cgroup);
    }

    @Override
    public String toString() {
        return "CGroup{" +
                "id=" + _id +
                ", hierarchy='" + _hierarchy + '\'' +
                ", cgroup='" + _cgroup + '\'' +
                '}';
    }
}
