package com.jalvelio.agentservice.collector;

/**
 * The backup-set manager factory of the service process; one instance, made on first use.
 */
public final class BackupSetManagerFactory {

    private static BackupSetManagerFactory instance;

    private BackupSetManagerFactory() {
    }

    public static synchronized BackupSetManagerFactory getInstance() {
        if (instance == null) {
            instance = new BackupSetManagerFactory();
        }
        return instance;
    }
}
