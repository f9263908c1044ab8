package com.jalvelio.dto.capita;

import com.jalvelio.dto.AuthenticationModel;

import java.util.UUID;

/**
 * A SQL Server a request names, with the log-on to reach it.
 */
public interface CapitaSqlServerModel {

    CapitaModule getCapitaModule();

    UUID getId();

    String getServer();

    AuthenticationModel getAuthenticationModel();
}
