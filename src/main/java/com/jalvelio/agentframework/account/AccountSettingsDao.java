/*
 * Declares a single save operation that takes account settings as one Properties object.
 */
package com.jalvelio.agentframework.account;

import java.util.Properties;

public interface AccountSettingsDao {
    void save(Properties properties);
}
