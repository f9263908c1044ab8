/*
 * Pairs a VSS writer id with one of its components, and passes the component's logical path and
 * name through.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterId;

import java.util.Optional;

public class VssWriterComponentInfo {

    private final VssWriterId writerId;
    private final VssWriterComponent component;

    public VssWriterComponentInfo(VssWriterId writerId, VssWriterComponent component) {
        this.writerId = writerId;
        this.component = component;
    }

    public VssWriterId getWriterId() {
        return writerId;
    }

    public VssWriterComponent getComponent() {
        return component;
    }

    public Optional<String> getLogicalPath() {
        return component.getLogicalPath();
    }

    public String getComponentName() {
        // Unwraps the component's name with get(), so this call fails when the component has no
        // name.
        return component.getComponentName().get();
    }
}
