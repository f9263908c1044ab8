/*
 * Evaluates a list of selection rules against a file, a file description or a selection node, and
 * returns the flag set of the first rule that gives a usable result, or null when none does. The
 * constructor sorts the rules by priority, so that order decides which rule wins. Each apply
 * variant sends path rules a lazily built AntParserPath, file rules the raw File and other rules a
 * SelectionNode. It then rewrites the winning set: node-type flags supplied by the rule are
 * replaced by ones taken from the actual item, and bookkeeping flags are added.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.util.file.FileInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionRuleBook {

	private static final Logger LOGGER = LoggerFactory.getLogger(SelectionRuleBook.class);

	private final SelectionNode parent;
	private final List<SelectionRule> rules;
	
	public SelectionRuleBook(SelectionNode parent, List<SelectionRule> rules) {
		this.parent = parent;
		this.rules = rules;
		// Collections.sort reorders the caller's list in place, so anyone else holding that list
		// sees the priority order too.
		if ( (this.rules != null) && (this.rules.size() > 1) ) {
			Collections.sort(this.rules, SelectionRule.PRIORITY_COMPARATOR);
		}
	}

	public Set<NodeFlag> apply(File file) {
		if (rules == null || rules.size() == 0) {
			return null; //no rules
		}
		Set<NodeFlag> result = null;
		SelectionNode node = null;
		PathSelectionRule.AntParserPath antPath = null;
		final boolean isDirectory = file.isDirectory();
		// For a directory a result carrying PARTIAL still counts; for a file such a result is
		// skipped and the next rule is tried.
		final boolean ignorePartial = isDirectory;
		final boolean debug = LOGGER.isDebugEnabled();
		for (SelectionRule rule : rules) {
			if (rule instanceof PathSelectionRule) {
				// The parsed path and the FileSystemNode are built at most once per call and
				// reused by every later rule of that kind.
				if (antPath == null) {
					antPath = new PathSelectionRule.AntParserPath(file);
				}
				result = ((PathSelectionRule)rule).apply(antPath);
			} else if (rule instanceof FileSelectionRule) {
				result = ((FileSelectionRule)rule).apply(file);
			} else {
				if (node == null) {
					node	= new FileSystemNode(parent, file);
				}
				result = rule.apply(node);
			}
			// Example: a file rule returning {INCLUDED, PARTIAL} is skipped for a regular file,
			// but for a directory it wins and is returned with FOLDER added.
			if ((result == null) || (result.size() <= 0) || (!ignorePartial && result.contains(NodeFlag.PARTIAL))) {
				continue;
			}
			if (debug) {
				LOGGER.debug("Rule \"" + rule + "\" applies to \"" + file + "\"");
			}
			//note: do not allow anyone to set node type flags - force discovery here
			
			result = NodeFlag.removeNodeTypeFlags(result);
			// PERSISTENT is dropped, so a flag set produced by a rule never carries it.
			result.remove(NodeFlag.PERSISTENT);
			// Results from global rules are returned without FILTER_APPLIED.
			if (! (rule instanceof GlobalFileSelectionRule)) {
				result.add(NodeFlag.FILTER_APPLIED);
			}
			
			// The type flags are set here from the file system because any the rule supplied were
			// removed above.
			if (isDirectory) {
				result.add(NodeFlag.FOLDER);
			} else {
				result.add(NodeFlag.FILE);
				result.add(NodeFlag.CALC_DOWNSTREAM);
			}

			if (result.contains(NodeFlag.PROFILED) && result.contains(NodeFlag.INCLUDED)) {
				result.add(NodeFlag.SOME_PROFILED_FILTER);
			}
			
			return result;
		}
		return null;
	}
	
	/**
	 * Same logic as the File variant, except the directory test comes from the FileInfo and the
	 * File is fetched only once the first rule is reached.
	 */
	public Set<NodeFlag> apply(final FileInfo fileInfo) {
		if (rules == null || rules.size() == 0) {
			return null; //no rules
		}
		Set<NodeFlag> result = null;
		SelectionNode node = null;
		File file = null;
		PathSelectionRule.AntParserPath antPath = null;
		final boolean isDirectory = fileInfo.isDirectory();
		final boolean ignorePartial = isDirectory;
		final boolean debug = LOGGER.isDebugEnabled();
		for (SelectionRule rule : rules) {
			if (file == null) {
				file = fileInfo.getFile();
			}
			if (rule instanceof PathSelectionRule) {
				if (antPath == null) {
					antPath = new PathSelectionRule.AntParserPath(file);
				}
				result = ((PathSelectionRule)rule).apply(antPath);
			} else if (rule instanceof FileSelectionRule) {
				result = ((FileSelectionRule)rule).apply(file);
			} else {
				if (node == null) {
					node	= new FileSystemNode(parent, file);
				}
				result = rule.apply(node);
			}
			if ((result == null) || (result.size() <= 0) || (!ignorePartial && result.contains(NodeFlag.PARTIAL))) {
				continue;
			}
			if (debug) {
				LOGGER.debug("Rule \"" + rule + "\" applies to \"" + file + "\"");
			}
			//note: do not allow anyone to set node type flags - force discovery here
			
			result = NodeFlag.removeNodeTypeFlags(result);
			result.remove(NodeFlag.PERSISTENT);
			if (! (rule instanceof GlobalFileSelectionRule)) {
				result.add(NodeFlag.FILTER_APPLIED);
			}
			
			if (isDirectory) {
				result.add(NodeFlag.FOLDER);
			} else {
				result.add(NodeFlag.FILE);
				result.add(NodeFlag.CALC_DOWNSTREAM);
			}

			if (result.contains(NodeFlag.PROFILED) && result.contains(NodeFlag.INCLUDED)) {
				result.add(NodeFlag.SOME_PROFILED_FILTER);
			}
			
			return result;
		}
		return null;
	}
	
	/**
	 * Only a FileProxy node exposes a File, so only then do path and file rules get their
	 * specialised input; otherwise every rule sees the node itself. Unlike the other variants,
	 * PARTIAL does not disqualify a result, type flags are copied from the node's own attributes,
	 * and FILTER_APPLIED is added for every rule.
	 */
	public Set<NodeFlag> apply(SelectionNode node) {
		if (rules == null || rules.size() == 0) {
			return null; //no rules
		}
		final File file = (node instanceof FileProxy) ? ((FileProxy)node).getFile() : null;
		PathSelectionRule.AntParserPath antPath = null;
		Set<NodeFlag> result = null;
		for (SelectionRule rule : rules) {
			if (file != null) {
				if (rule instanceof PathSelectionRule) {
					if (antPath == null) {
						antPath = new PathSelectionRule.AntParserPath(file);
					}
					result = ((PathSelectionRule)rule).apply(antPath);
				} else if (rule instanceof FileSelectionRule) {
					result = ((FileSelectionRule)rule).apply(file);
				} else {
					result = rule.apply(node);
				}
			} else {
				result = rule.apply(node);
			}
			if ((result == null) || (result.size() <= 0)) {
				continue;
			}
			//note: do not allow anyone to set node type flags - force discovery here
			result = NodeFlag.removeNodeTypeFlags(result);
			result.addAll(node.getNodeTypeAttributes());
			result.remove(NodeFlag.PERSISTENT);

			result.add(NodeFlag.FILTER_APPLIED);
			if (node.getNodeType() == BackupTreeNodeType.FILE) {
				result.add(NodeFlag.CALC_DOWNSTREAM);
			}

			return result;
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Rules are listed one per line, CRLF-separated, in priority order; with no rules the
		// string is empty.
		final StringBuilder result = new StringBuilder();
		if (rules == null) {
			return result.toString();
		}
		for (SelectionRule rule : rules) {
			if (result.length() > 0) {
				result.append("\r\n");
			}
			result.append(rule.toString());
		}
		return result.toString();
	}
}
