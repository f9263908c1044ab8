/*
 * Contract for a registry of named filters and selection rules. It looks filters up by name, with
 * an optional default definition, removes or re-adds them, persists them with save, and exposes
 * global exclusion rules including a modified-date one.
 */
package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.agentframework.selection.FileSelectionRule;
import com.jalvelio.agentframework.selection.SelectionRule;

import java.io.IOException;
import java.util.Date;

public interface FilterManagerI {
	FilterData getData();
	FilterSetI newSet();
	public abstract void setExclusionDate(Date exclusionDate);
	Date getExclusionDate();
	FileSelectionRule getGlobalModifiedDateExclusionRule();
	FileSelectionRule getGlobalExclusionRule();
	FileSelectionRule getProfiledGlobalExclusionRule();
	SelectionRule getRule(String ruleName);
	FilterI getFilter(String name);
	FilterI getDeniedFilter();
	FilterI getDeniedFilter(String deniedName);
	FilterI getFilter(String name, String defaultDefinition);
	void reAdd(FilterI filter);
	void removeFilter(FilterI filter);
	FilterI[] getAll();
	boolean containsFilterByName(String name, boolean caseSensitive);
	void save() throws IOException;
	/**
	 * Filter calls this after its field already holds the new name. oldName is the name it had
	 * before.
	 */
	void nameChanged(FilterI filter, String oldName);
	void definitionChanged(FilterI filter);
	boolean isHostOSVolumeBased();
	void reloadExclusionsFilter();
}
