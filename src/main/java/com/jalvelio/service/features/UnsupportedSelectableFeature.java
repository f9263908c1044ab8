/*
 * Gives subclasses a feature that reports itself as not supported, not enabled and not running,
 * and refuses each node and item change to the selection with an UnsupportedOperationException
 * naming the feature. No selection state is kept, so there is nothing for a call to change or
 * leave half changed.
 */
package com.jalvelio.service.features;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;

import java.util.OptionalLong;

/**
 * Base of the stand-ins for features a host lacks (VSS writers on non-Windows hosts): never
 * supported, and every change to the selection is refused.
 */
public abstract class UnsupportedSelectableFeature implements SelectableFeatureService, MutableFeatureService {
    /**
     * Used only in the exception message: a name "X" gives "X is not supported on this platform".
     */
    private final String featureName;

    protected UnsupportedSelectableFeature(String featureName) {
        this.featureName = featureName;
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isRunning() {
        return false;
    }

    /**
     * Returned rather than thrown, so each override writes throw unsupported() and the compiler
     * sees the method end there; it is protected so subclasses can refuse their own operations
     * with the same message.
     */
    protected UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(featureName + " is not supported on this platform");
    }

    @Override
    public void includeNode(TreePath path, OptionalLong filterId) {
        // Refused before the path or filter is looked at, so even null arguments get the same
        // exception.
        throw unsupported();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) {
        throw unsupported();
    }

    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) {
        throw unsupported();
    }

    @Override
    public void clearNode(TreePath path) {
        throw unsupported();
    }

    @Override
    public void includeItem(TreePath path) {
        throw unsupported();
    }

    @Override
    public void removeItem(TreePath path) {
        throw unsupported();
    }

    @Override
    public void excludeItem(TreePath path) {
        throw unsupported();
    }

    @Override
    public void rememberNode(TreePath path) {
        throw unsupported();
    }

    @Override
    public void forgetNode(TreePath path) {
        throw unsupported();
    }

    @Override
    public void rememberItem(TreePath path) {
        throw unsupported();
    }

    @Override
    public void forgetItem(TreePath path) {
        throw unsupported();
    }
}
