package com.jalvelio.ui;

/**
 * Posted when the service's selection changed behind the views' back, such as after the full
 * system backup toggle; selection views reload it.
 */
public class InvalidateSelectionEvent {
}
