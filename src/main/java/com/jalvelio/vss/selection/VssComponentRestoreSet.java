/*
 * Holds the VSS components chosen for a restore, each entry being a component with its
 * sub-component ids, together with the application restore services for those components. Both
 * iterables are stored and returned as given.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Collections;

public class VssComponentRestoreSet {
  private final Iterable<Entry> components;
  private final Iterable<RestoreVssComponentService> restoreVssComponentServices;

  public VssComponentRestoreSet(Iterable<Entry> components) {
    // With no services given, the set carries an empty service list rather than null.
    this(components, Collections.emptyList());
  }

  public VssComponentRestoreSet(Iterable<Entry> components, Iterable<RestoreVssComponentService> restoreVssComponentServices) {
    this.components = components;
    this.restoreVssComponentServices = restoreVssComponentServices;
  }

  public Iterable<Entry> getComponents() {
    return this.components;
  }

  /**
   * The application restore services that prepare the output locations of these components.
   */
  public Iterable<RestoreVssComponentService> getRestoreVssComponentServices() {
    return this.restoreVssComponentServices;
  }

  /**
   * One top-level component and the ids of its sub-components, both kept as passed in.
   */
  public static class Entry {
    private final VssWriterComponentId componentId;
    private final Iterable<VssWriterComponentId> subComponentIds;

    public Entry(VssWriterComponentId componentId, Iterable<VssWriterComponentId> subComponentIds) {
      this.componentId = componentId;
      this.subComponentIds = subComponentIds;
    }

    public VssWriterComponentId getComponentId() {
      return this.componentId;
    }

    public Iterable<VssWriterComponentId> getSubComponentIds() {
      return this.subComponentIds;
    }
  }
}
