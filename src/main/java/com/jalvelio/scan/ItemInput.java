/*
 * Closable stream input for an item that may also report a HardLink.
 */
package com.jalvelio.scan;

import java.io.Closeable;
import java.util.Optional;

public interface ItemInput extends StreamInput, Closeable {
    Optional<HardLink> readHardLink();
}
