package com.jalvelio.config;

/**
 * The same condition as {@link com.jalvelio.service.config.conditions.WindowsCondition}, under the
 * name the configuration classes import.
 */
public class WindowsCondition extends com.jalvelio.service.config.conditions.WindowsCondition {
}
