/*
 * Wraps a scan entry visitor so that a given action runs before each of the eight entry kinds is
 * forwarded. Every visit method calls the action first, then returns the delegate's answer
 * unchanged; if the action throws, the delegate is not called for that entry.
 */
package com.jalvelio.backup;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

public class BeforeDispatchScanEntryBooleanVisitor implements BooleanScanEntryVisitor {

	private final Runnable beforeDispatch;
	private final BooleanScanEntryVisitor delegate;

	public BeforeDispatchScanEntryBooleanVisitor(Runnable beforeDispatch, BooleanScanEntryVisitor delegate) {
		this.beforeDispatch = beforeDispatch;
		this.delegate = delegate;
	}

	@Override
	public boolean visit(ScanItem item) {
		// The action runs before the delegate decides, so it also runs for entries where the
		// delegate then returns false.
		beforeDispatch.run();
		return delegate.visit(item);
	}

	@Override
	public boolean visit(ScanItemLink itemLink) {
		beforeDispatch.run();
		return delegate.visit(itemLink);
	}

	@Override
	public boolean visit(ScanNode node) {
		beforeDispatch.run();
		return delegate.visit(node);
	}

	@Override
	public boolean visit(ScanNodeLink nodeLink) {
		beforeDispatch.run();
		return delegate.visit(nodeLink);
	}

	@Override
	public boolean visit(ScanError error) {
		beforeDispatch.run();
		return delegate.visit(error);
	}

	@Override
	public boolean visit(ScanNodeListingStart nodeListingStart) {
		beforeDispatch.run();
		return delegate.visit(nodeListingStart);
	}

	@Override
	public boolean visit(ScanNodeListingEnd nodeListingEnd) {
		beforeDispatch.run();
		return delegate.visit(nodeListingEnd);
	}

	@Override
	public boolean visit(ScanNodeEnd nodeEnd) {
		beforeDispatch.run();
		return delegate.visit(nodeEnd);
	}
}
