package com.jalvelio.common.log;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Log markers. DETAIL marks messages that only a task log at the finest level takes in.
 */
public final class Markers {

    public static final Marker DETAIL = MarkerFactory.getMarker("DETAIL");

    private Markers() {
    }
}
