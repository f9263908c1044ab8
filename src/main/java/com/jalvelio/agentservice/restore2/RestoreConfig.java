/*
 * Spring configuration for the restore package. It scans the package for components and defines
 * three beans: a named time-resolution control, an e-mail messenger factory tagged with the
 * restore log prefix and notification type, and the combined messenger factory that restore tasks
 * use. The combined bean is injected with the e-mail bean, so restore notifications reach every
 * registered messenger plus e-mail.
 */
package com.jalvelio.agentservice.restore2;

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
public class RestoreConfig {

    /**
     * The bean is named so that restore code can pick this specific control when other
     * TaskTimeResolutionControl beans exist.
     */
    @Bean(name = "restoreTaskTimeResolutionControl")
    public TaskTimeResolutionControl restoreTaskTimeResolutionControl(TimeService timeService, ThreadControl threadControl) {
        return new SleepingTaskTimeResolutionControl(timeService, threadControl, 1_000);
    }

    /**
     * Creates the restore-specific e-mail TaskMessengerFactory.
     */
    @Bean
    public TaskMessengerFactory restoreEmailMessengerFactory(
            StringResource strRes,
            EmailNotificationService emailNotificationService,
            AccountSettingsManager accountSettingsManager,
            BrandInformation brandInformation,
            LogsLocation logsLocation) {
        return new EmailMessengerFactory(strRes, emailNotificationService, accountSettingsManager, brandInformation,
                LogType.RESTORE.getPrefix(), NotificationType.RESTORE, logsLocation);
    }

    /**
     * Wraps the available TaskMessengers in singleton factories and adds the restore e-mail factory.
     */
    @Bean
    public RestoreTaskMessengerFactory restoreTaskMessengerFactory(
            SystemTrayMessenger systemTrayMessenger,
            Optional<List<TaskMessenger>> messengers,
            TaskMessengerFactory restoreEmailMessengerFactory) {

        // A mutable list is needed because the e-mail factory is appended after the converted
        // messengers.
        List<TaskMessengerFactory> factories = Lists.newArrayList();
        // The messenger list may be absent when no TaskMessenger beans exist. In that case an
        // empty list is used, and only the e-mail factory remains.
        factories.addAll(messengers.orElseGet(Collections::emptyList).stream()
                .map(TaskMessengerFactory::singleton)
                .collect(Collectors.toList())); // Convert to singleton factories
        // It is added unconditionally and last, so e-mail notification is present even when no
        // other messenger is registered.
        factories.add(restoreEmailMessengerFactory);

        return new RestoreTaskMessengerFactoryImpl(systemTrayMessenger, factories);
    }


}
