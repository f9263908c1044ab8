package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * Whether the UI logs at debug level: the same setting as the service's debug logging.
 */
@Component
public class UiDebugSetting extends LogDebugSetting {
}
