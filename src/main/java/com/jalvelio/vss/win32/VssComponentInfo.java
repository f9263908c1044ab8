/*
 * Immutable value naming a writer component. The constructor throws NullPointerException for a
 * null type, logical path or name, so no getter returns null.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssComponentType;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Names one writer component the way the component option calls address it: type, logical path
 * and name.
 */
class VssComponentInfo {
    private final VssComponentType type;
    /**
     * An absent logical path is held as Optional.empty(), never as null.
     */
    private final Optional<String> logicalPath;
    private final String componentName;

    VssComponentInfo(VssComponentType type, Optional<String> logicalPath, String componentName) {
        this.type = Preconditions.checkNotNull(type, "type");
        this.logicalPath = Preconditions.checkNotNull(logicalPath, "logicalPath");
        this.componentName = Preconditions.checkNotNull(componentName, "componentName");
    }

    public VssComponentType getType() {
        return type;
    }

    public Optional<String> getLogicalPath() {
        return logicalPath;
    }

    public String getComponentName() {
        return componentName;
    }
}
