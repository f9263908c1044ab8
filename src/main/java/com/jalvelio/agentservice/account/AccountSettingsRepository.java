/*
 * Reads and writes the account connection properties, and saves defaults together with them.
 */
package com.jalvelio.agentservice.account;

import java.util.Properties;

interface AccountSettingsRepository {

    Properties getAccountConnectionSettings();

    void saveConnectionProperties(Properties con);

    void saveDefaultsAndConnectionProperties(Properties def, Properties con);
}
