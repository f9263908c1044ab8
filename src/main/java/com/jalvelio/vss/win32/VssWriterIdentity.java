/*
 * Immutable value that bundles a writer's instance and class UUIDs, its name, its usage type and
 * its source type, exposed through getters.
 */
package com.jalvelio.vss.win32;

import java.util.UUID;

class VssWriterIdentity {
    private final UUID instanceId;
    private final UUID classId;
    private final String name;
    private final VssUsageType usage;
    private final VssSourceType source;

    /**
     * No argument is checked, so any of these fields may be null.
     */
    public VssWriterIdentity(UUID instanceId, UUID classId, String name, VssUsageType usage, VssSourceType source){
        this.instanceId = instanceId;
        this.classId = classId;
        this.name = name;
        this.usage = usage;
        this.source = source;
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    public UUID getClassId() {
        return classId;
    }

    public String getName() {
        return name;
    }

    public VssUsageType getUsage() {
        return usage;
    }

    public VssSourceType getSource() {
        return source;
    }
}
