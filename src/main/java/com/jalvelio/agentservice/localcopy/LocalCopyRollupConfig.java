/*
 * Spring configuration that wires the messengers used to report local copy rollup tasks. It adds
 * an email messenger factory for rollup notifications and a combined factory that merges any
 * TaskMessenger beans, that email factory and an error-only tray messenger. Component scanning
 * picks up the other classes in this package.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.agentservice.EmailMessengerFactory;
import com.jalvelio.agentservice.SystemTrayMessenger;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.service.email.EmailNotificationService;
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
public class LocalCopyRollupConfig {

    @Bean
    public TaskMessengerFactory rollupEmailMessengerFactory(StringResource strRes,
                                                            EmailNotificationService emailNotificationService,
                                                            AccountSettingsManager accountSettingsManager,
                                                            BrandInformation brandInformation,
                                                            LogsLocation logsLocation) {
        // Tags rollup emails and logs with the ROLLUP log prefix and notification type.
        return new EmailMessengerFactory(strRes, emailNotificationService, accountSettingsManager,
                brandInformation, LogType.ROLLUP.getPrefix(), NotificationType.ROLLUP, logsLocation);
    }

    @Bean
    public LocalCopyRollupTaskMessengerFactory localCopyRollupTaskMessengerFactory(
            Optional<List<TaskMessenger>> messengers,
            TaskMessengerFactory rollupEmailMessengerFactory,
            SystemTrayMessenger trayMessenger) {

        List<TaskMessengerFactory> factories = Lists.newArrayList();

        // Each existing messenger is wrapped as a factory that always yields that same instance.
        factories.addAll(messengers.orElseGet(Collections::emptyList)
                .stream()
                .map(TaskMessengerFactory::singleton)
                .collect(Collectors.toList()));

        // The email factory is added after all wrapped messengers.
        factories.add(rollupEmailMessengerFactory);

        // The tray messenger is filtered to ERROR level, so only errors reach the system tray.
        return new LocalCopyRollupTaskMessengerFactoryImpl(trayMessenger.filterOnLevel(TaskLevelId.ERROR), factories);
    }
}
