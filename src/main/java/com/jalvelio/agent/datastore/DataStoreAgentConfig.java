/*
 * Supplies a factory that builds a fresh index configuration for the data store agent on each
 * call. It uses the app's config and log folders, the data directory setting, an optional run
 * directory and this JVM's java executable. Settings and system properties are read when the
 * factory is called, not when the bean is created.
 */
package com.jalvelio.agent.datastore;

import com.jalvelio.service.insight.index.DataStoreIndexConfiguration;
import com.jalvelio.service.insight.index.DataStoreIndexConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DataDirectorySetting;
import com.jalvelio.shared.startup.AppLocations;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class DataStoreAgentConfig {
	/**
	 * this bean configs the paths for indexing purpose
	 */
    @Bean
    public DataStoreIndexConfigurationFactory dataStoreIndexConfiguration(AppLocations appLocations,
                                                                          DataDirectorySetting dataDirectorySetting,
                                                                          SettingStore settingStore) {
        return () -> {
            Path runDir = null;

            // Example: -Dcom.talrotro.pidFile=/var/run/agent.pid gives the run directory /var/run;
            // an unset or blank property leaves it null.
            String pidFile = System.getProperty("com.talrotro.pidFile");
            if (null != pidFile && !pidFile.trim().isEmpty())
            {
                // The directory holding the pid file is used as the run directory.
                Path pidFilePath = Paths.get(pidFile.trim()).toAbsolutePath();
                runDir = pidFilePath.getParent();
            }

            // The executable is java.home/bin/java, so the agent is launched with the same runtime
            // as this process.
            return new DataStoreIndexConfiguration(
                    appLocations.getConfigDir().toPath(),
                    Paths.get(dataDirectorySetting.getValue(settingStore)),
                    appLocations.getLogDir().toPath(),
                    runDir,
                    Paths.get(System.getProperty("java.home")).resolve("bin").resolve("java"));
        };
    }
}
