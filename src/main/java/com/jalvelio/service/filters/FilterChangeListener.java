package com.jalvelio.service.filters;

/**
 * Told when a registered filter has been changed or removed, so that what uses it can follow.
 */
public interface FilterChangeListener {

    void notifyFilterChanged(long id);

    void notifyFilterRemoved(long id);
}
