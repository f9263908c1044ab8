package com.jalvelio.cloud.sync;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the service that keeps the last online backup's sync token.
 */
@Configuration
public class LastOnlineBackupSyncTokenConfiguration {
    @Bean
    public SyncTokenService syncTokenService() {
        return new SyncTokenService();
    }
}
