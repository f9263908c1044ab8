package com.jalvelio.config;

/**
 * The same condition as {@link com.jalvelio.service.config.conditions.OsxCondition}, under the
 * name the configuration classes import.
 */
public class OsxCondition extends com.jalvelio.service.config.conditions.OsxCondition {
}
