/*
 * Spring configuration for the backup package. It registers a time-resolution control under the
 * explicit name backupTaskTimeResolutionControl, an email messenger factory tagged with the backup
 * log prefix and the BACKUP notification type, and a BackupTaskMessengerFactory. That last factory
 * pairs the system tray messenger with a list of factories: each TaskMessenger bean wrapped as a
 * singleton factory, followed by the email factory. @ComponentScan with no package given scans
 * this class's own package, which is how components such as BackupConnectionParametersManager
 * become beans.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.agentservice.EmailMessengerFactory;
import com.jalvelio.agentservice.SystemTrayMessenger;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.service.email.EmailNotificationService;
import com.jalvelio.service.tasks.SleepingTaskTimeResolutionControl;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.google.common.collect.Lists;
import com.talrotro.locations.LogsLocation;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupConfig {
    /**
     * The explicit bean name lets injection points select this control by qualifier when other
     * TaskTimeResolutionControl beans exist.
     */
    @Bean(name = "backupTaskTimeResolutionControl")
    public TaskTimeResolutionControl backupTaskTimeResolutionControl(TimeService timeService,
                                                                     ThreadControl threadControl) {
        return new SleepingTaskTimeResolutionControl(timeService, threadControl, 1_000L);
    }

    @Bean
    public TaskMessengerFactory backupEmailMessengerFactory(StringResource strRes,
                                                            EmailNotificationService emailNotificationService,
                                                            AccountSettingsManager accountSettingsManager,
                                                            BrandInformation brandInformation,
                                                            LogsLocation logsLocation) {
        return new EmailMessengerFactory(
                strRes,
                emailNotificationService,
                accountSettingsManager,
                brandInformation,
                LogType.BACKUP.getPrefix(),
                NotificationType.BACKUP,
                logsLocation);
    }

    /**
     * Spring passes an empty Optional when no TaskMessenger beans are defined. If several
     * TaskMessengerFactory beans exist, Spring matches the parameter name
     * backupEmailMessengerFactory against bean names to choose one, so renaming either side can
     * break the wiring.
     */
    @Bean
    public BackupTaskMessengerFactory backupTaskMessengerFactory(
            SystemTrayMessenger systemTrayMessenger,
            Optional<List<TaskMessenger>> messengers,
            TaskMessengerFactory backupEmailMessengerFactory) {

        // Order matters: messenger beans come first and the email factory last. For example, two
        // TaskMessenger beans give a list of three factories with email third.
        List<TaskMessengerFactory> factories = Lists.newArrayList();
        factories.addAll(messengers.orElseGet(Collections::emptyList)
                .stream()
                .map(TaskMessengerFactory::singleton)
                .collect(Collectors.toList()));
        factories.add(backupEmailMessengerFactory);
        return new BackupTaskMessengerFactoryImpl(systemTrayMessenger, factories);
    }
}
