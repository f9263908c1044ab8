package com.jalvelio.config;

/**
 * The same condition as {@link com.jalvelio.service.config.conditions.NotWindowsCondition}, under the
 * name the configuration classes import.
 */
public class NotWindowsCondition extends com.jalvelio.service.config.conditions.NotWindowsCondition {
}
