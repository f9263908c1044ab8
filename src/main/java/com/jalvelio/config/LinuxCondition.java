package com.jalvelio.config;

/**
 * The same condition as {@link com.jalvelio.service.config.conditions.LinuxCondition}, under the
 * name the configuration classes import.
 */
public class LinuxCondition extends com.jalvelio.service.config.conditions.LinuxCondition {
}
