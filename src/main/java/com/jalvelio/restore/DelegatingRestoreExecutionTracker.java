/*
 * Forwards each restore tracking event to every tracker registered through add, in registration
 * order; with none registered, the event is dropped. A tracker receives an event only after those
 * added before it have handled it, and an exception from one of them stops delivery to the rest.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;
import com.google.common.collect.Lists;

import java.util.List;

public class DelegatingRestoreExecutionTracker implements RestoreExecutionTracker {

	private final List<RestoreExecutionTracker> trackers = Lists.newArrayList();

	/**
	 * Duplicates are kept, so a tracker added twice gets each event twice.
	 */
	public void add(RestoreExecutionTracker tracker) {
		trackers.add(tracker);
	}

	@Override
	public void item(TreePath path) {
		trackers.forEach(t -> t.item(path));
	}

	@Override
	public void node(TreePath path) {
		trackers.forEach(t -> t.node(path));
	}

	@Override
	public void itemLink(TreePath path) {
		trackers.forEach(t -> t.itemLink(path));
	}

	@Override
	public void nodeLink(TreePath path) {
		trackers.forEach(t -> t.nodeLink(path));
	}

	@Override
	public void itemError(TreePath path) {
		trackers.forEach(t -> t.itemError(path));
	}

	@Override
	public void nodeError(TreePath path) {
		trackers.forEach(t -> t.nodeError(path));
	}

	@Override
	public void itemLinkError(TreePath path) {
		trackers.forEach(t -> t.itemLinkError(path));
	}

	@Override
	public void nodeLinkError(TreePath path) {
		trackers.forEach(t -> t.nodeLinkError(path));
	}
}
