/*
 * Closable stream input for a link that adds no members of its own.
 */
package com.jalvelio.scan;

import java.io.Closeable;

public interface LinkInput extends StreamInput, Closeable {
}
