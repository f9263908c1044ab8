package com.jalvelio.service.sql;

/**
 * Gives the local machine's short (NetBIOS) host name, under which SQL Server names its servers.
 */
@FunctionalInterface
public interface NetBIOSHostNameLookup {

    String getHostName();
}
