package com.jalvelio.agentframework.selection.filters;

import java.util.Collection;

/**
 * The filters of one directory or selection.
 */
public interface FilterSetI extends Collection<FilterI> {
}
