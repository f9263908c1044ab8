package com.jalvelio.vss.selection;

import com.jalvelio.vss.VssWriterComponentId;

import java.util.List;

/**
 * The writer components a selection names for backup.
 */
public interface VssExplicitInclusionService {

    List<VssWriterComponentId> getExplicitlyIncludedComponents();
}
