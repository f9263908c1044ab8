/*
 * Copies selection flags from a source list onto nodes that equal a source entry under
 * DEFAULT_COMPARATOR. The source is sorted in place once, on the first transform, and then
 * binary-searched. newTransform returns the identity transform for a null or empty source.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.invoke.constructs.IdentityTransform;
import com.jalvelio.util.invoke.constructs.Transform;

import java.util.Collections;
import java.util.List;

public class CopySelectionTransform implements Transform<SelectionNode, SelectionNode> {
	private final List<SelectionNode> source;
	private boolean sorted = false;
	public CopySelectionTransform(List<SelectionNode> source) {
		this.source = source;
	}
	@Override
	public SelectionNode transform(SelectionNode node) {
		if (!sorted) {
			// This sorts the caller's list in place. binarySearch needs the list ordered by the
			// same comparator it searches with.
			Collections.sort(source, SelectionNode.DEFAULT_COMPARATOR);
			sorted = true;
		}
		int pos = Collections.binarySearch(source, node, SelectionNode.DEFAULT_COMPARATOR);
		// A node with no match is returned unchanged rather than null.
		if (pos < 0)
			return node; // res må ikke være null
		SelectionNode sourceNode = source.get(pos);
		// When the match is the same instance, its flags are already its own, so nothing is
		// copied.
		if (sourceNode != node)
			node.setSelectionFlagSet(new SelectionFlagSet(sourceNode.getSelectionFlagSets()));
		return node;
	}
	public static Transform<SelectionNode, SelectionNode> newTransform(List<SelectionNode> source) {
		if (source == null || source.size() == 0)
			return IdentityTransform.identity();
		return new CopySelectionTransform(source);
	}
}
