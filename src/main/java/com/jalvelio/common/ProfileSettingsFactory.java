/*
 * Supplies settings as a name-to-value map; loading them may fail with IOException.
 */
package com.jalvelio.common;

import java.io.IOException;
import java.util.Map;

public interface ProfileSettingsFactory {
    Map<String, String> get() throws IOException;
}
