/*
 * Spring configuration for archiving task messaging and timing. It scans this package, imports
 * ArchivingConfig, and defines an email messenger factory, an archiving messenger factory that
 * combines every TaskMessenger bean with that email factory, and the time-resolution control used
 * by archiving tasks.
 */
package com.jalvelio.agentservice.stub;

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
import com.jalvelio.service.stubs.ArchivingConfig;
import com.jalvelio.service.stubs.ArchivingTaskMessengerFactory;
import com.jalvelio.service.stubs.ArchivingTaskMessengerFactoryImpl;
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
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({ ArchivingConfig.class })
public class ArchivingTaskConfig {

    // Configures EmailMessengerFactory with the archive log-file prefix and the ARCHIVING
    // notification type.
    @Bean
    public TaskMessengerFactory archivingEmailMessengerFactory(StringResource strRes,
            EmailNotificationService emailNotificationService,
            AccountSettingsManager accountSettingsManager, BrandInformation brandInformation,
            LogsLocation logsLocation) {
        return new EmailMessengerFactory(strRes, emailNotificationService, accountSettingsManager, brandInformation,
                LogType.ARCHIVE.getPrefix(), NotificationType.ARCHIVING, logsLocation);
    }

    @Bean
    public ArchivingTaskMessengerFactory archivingTaskMessengerFactory(StringResource strRes,
            SystemTrayMessenger systemTrayMessenger,
            Optional<List<TaskMessenger>> messengers, TaskMessengerFactory archivingEmailMessengerFactory) {
        List<TaskMessengerFactory> factories = Lists.newArrayList();

        // With no TaskMessenger beans the Optional is empty and only the email factory is used;
        // otherwise TaskMessengerFactory.singleton wraps each messenger in list order.
        factories.addAll(messengers.orElseGet(Collections::emptyList)
            .stream()
            .map(TaskMessengerFactory::singleton)
            .collect(Collectors.toList()));
        // The email factory is appended after all wrapped messengers, so it is always the last
        // entry in the list.
        factories.add(archivingEmailMessengerFactory);

        return new ArchivingTaskMessengerFactoryImpl(strRes, systemTrayMessenger, factories);
    }

    // ArchivingTaskFactory's constructor parameter for its time-resolution control has the same
    // name as this bean.
    @Bean(name = "archivingTaskTimeResolutionControl")
    public TaskTimeResolutionControl archivingTaskTimeResolutionControl(TimeService timeService,
            ThreadControl threadControl) {
        return new SleepingTaskTimeResolutionControl(timeService, threadControl, 1000L);
    }

}
