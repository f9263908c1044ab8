package com.jalvelio.common.stream;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Wraps an item's input stream in a {@link DecoupledInputStream}, which reads ahead on its own
 * thread, where the settings enable it and the item is at least the size threshold; otherwise in
 * a buffered stream where the settings ask for buffering.
 */
public class DecoupledStreamProvider {

    private final DecoupledIOSettings settings;
    /** For the decoupled streams' messages. */
    private final StringResource strRes;

    public DecoupledStreamProvider(DecoupledIOSettings settings, StringResource strRes) {
        this.settings = checkNotNull(settings, "settings");
        this.strRes = checkNotNull(strRes, "strRes");
    }

    public InputStream getStream(long size, InputStream in) {
        if (settings.isEnabled() && size >= settings.getSizeThreshold()) {
            return new DecoupledInputStream(in, null);
        }
        return settings.useBuffer() ? new BufferedInputStream(in) : in;
    }
}
