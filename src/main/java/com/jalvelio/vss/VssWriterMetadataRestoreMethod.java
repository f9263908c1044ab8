/*
 * Immutable value holding how a writer's data is restored: the method type, a service name, a user
 * procedure text, the writer's involvement during restore, whether a reboot is needed and a count
 * of alternate mappings. The constructor stores each argument as given with no checks, so a null
 * string or enum passes straight through to its getter.
 */
package com.jalvelio.vss;

public class VssWriterMetadataRestoreMethod {
    private final VssRestoreMethodType method;
    private final String serviceName;
    private final String userProcedure;
    private final VssWriterRestoreInvolvementType writerRestoreInvolvement;
    private final boolean rebootRequired;
    /**
     * Kept only as a number; this class holds no mapping entries itself, so the count and any list
     * of mappings stay consistent only if whoever builds the object makes them so.
     */
    private final int alternateMappingCount;

    public VssWriterMetadataRestoreMethod(final VssRestoreMethodType method, final String serviceName, final String userProcedure, final VssWriterRestoreInvolvementType writerRestoreInvolvement, final boolean rebootRequired, final int alternateMappingCount) {
        this.method = method;
        this.writerRestoreInvolvement = writerRestoreInvolvement;
        this.serviceName = serviceName;
        this.userProcedure = userProcedure;
        this.rebootRequired = rebootRequired;
        this.alternateMappingCount = alternateMappingCount;
    }

    public VssRestoreMethodType getMethod() {
        return method;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUserProcedure() {
        return userProcedure;
    }

    public VssWriterRestoreInvolvementType getWriterRestoreInvolvement() {
        return writerRestoreInvolvement;
    }

    public boolean isRebootRequired() {
        return rebootRequired;
    }

    public int getAlternateMappingCount() {
        return alternateMappingCount;
    }
}
