/*
 * Immutable key for one writer instance that pairs the writer's class id with its instance id; it
 * compares by both UUIDs, so it can key maps and sets, and prints them joined by a colon.
 */
package com.jalvelio.vss;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * Identity of one writer instance: the writer's class id and the instance id.
 */
public class VssWriterId {
    private final UUID classId;
    private final UUID instanceId;

    public VssWriterId(UUID classId, UUID instanceId) {
        // Null ids are rejected here, so equals and hashCode can use both fields without null
        // checks.
        this.classId = Preconditions.checkNotNull(classId, "classId");
        this.instanceId = Preconditions.checkNotNull(instanceId, "instanceId");
    }

    public UUID getClassId() {
        return classId;
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VssWriterId)) {
            return false;
        }
        VssWriterId that = (VssWriterId) o;
        // Two instances of the same writer class share a class id and differ only by instance id,
        // so both UUIDs must match.
        return classId.equals(that.classId) && instanceId.equals(that.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classId, instanceId);
    }

    @Override
    public String toString() {
        return classId + ":" + instanceId;
    }
}
