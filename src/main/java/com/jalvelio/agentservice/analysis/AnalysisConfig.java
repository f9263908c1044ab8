/*
 * Spring configuration for the analysis tasks. It defines the email messenger factory for
 * scan-analysis notifications and two messenger-factory beans, one from the insight package and
 * one for the system analysis task. Both beans receive the same ordered factory list, with
 * injected task messengers first and email last. It also registers a time-resolution control under
 * an explicit bean name.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agent.datastore.DataStoreAgentConfig;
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
import com.jalvelio.service.analysis.AnalysisTaskConfig;
import com.jalvelio.service.email.EmailNotificationService;
import com.jalvelio.service.insight.AnalysisTaskMessengerFactory;
import com.jalvelio.service.insight.AnalysisTaskMessengerFactoryImpl;
import com.jalvelio.service.insight.ScanAnalysisConfig;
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

/**
 * Scans this package for components and imports ScanAnalysisConfig and the data store agent's
 * configuration (the agent process insight scans index through), so beans from all are available
 * here.
 */
@Configuration
@ComponentScan
@Import({ScanAnalysisConfig.class, DataStoreAgentConfig.class, AnalysisTaskConfig.class})
public class AnalysisConfig {


    // Both messenger-factory beans below receive this instance through their
    // analysisEmailMessengerFactory parameter, so every analysis messenger list ends with this
    // email factory.
    @Bean
    public TaskMessengerFactory analysisEmailMessengerFactory(StringResource strRes,
            EmailNotificationService emailNotificationService,
            AccountSettingsManager accountSettingsManager,
            BrandInformation brandInformation,
            LogsLocation logsLocation) {
        return new EmailMessengerFactory(strRes, emailNotificationService, accountSettingsManager, brandInformation, LogType.SCAN_ANALYSIS.getPrefix(), NotificationType.ANALYSIS, logsLocation);
    }

    @Bean
    public AnalysisTaskMessengerFactory analysisTaskMessengerFactory(
            SystemTrayMessenger systemTrayMessenger,
            Optional<List<TaskMessenger>> messengers,
            TaskMessengerFactory analysisEmailMessengerFactory,
            StringResource strRes) {

        // Spring supplies an empty Optional when no TaskMessenger beans exist, and
        // messengerFactories then yields a list holding only the email factory; the tray messenger
        // and string resource are passed separately from that list.
        return new AnalysisTaskMessengerFactoryImpl(systemTrayMessenger,
                                                    messengerFactories(messengers, analysisEmailMessengerFactory),
                                                    strRes);
    }

    // Builds a new mutable list on each call, so the two beans never share one instance. Each
    // messenger is wrapped as a singleton factory in the injected order and the email factory is
    // appended last, so two messengers give three factories.
    private static List<TaskMessengerFactory> messengerFactories(Optional<List<TaskMessenger>> messengers,
                                                                 TaskMessengerFactory emailMessengerFactory) {
        List<TaskMessengerFactory> factories = Lists.newArrayList();
        factories.addAll(messengers.orElseGet(Collections::emptyList)
                                   .stream()
                                   .map(TaskMessengerFactory::singleton)
                                   .collect(Collectors.toList()));
        factories.add(emailMessengerFactory);
        return factories;
    }

    /**
     * The messengers of the system analysis task behind POST /analysis, with the same factories.
     */
    @Bean
    public com.jalvelio.service.analysis.AnalysisTaskMessengerFactory systemAnalysisTaskMessengerFactory(
            Optional<List<TaskMessenger>> messengers,
            TaskMessengerFactory analysisEmailMessengerFactory) {
        // Fully qualified because these types share their simple names with the imported insight
        // types; this factory gets only the factory list, without the tray messenger or string
        // resource.
        return new com.jalvelio.service.analysis.AnalysisTaskMessengerFactoryImpl(
                messengerFactories(messengers, analysisEmailMessengerFactory));
    }

    // The explicit bean name lets injection points choose this control by name when several
    // TaskTimeResolutionControl beans exist; it is built with the constant 1000L and the shared
    // time and thread services.
    @Bean(name = "analysisTaskTimeResolutionControl")
    public TaskTimeResolutionControl analysisTaskTimeResolutionControl(TimeService timeService, ThreadControl threadControl) {
        return new SleepingTaskTimeResolutionControl(timeService, threadControl, 1000L);
    }

}
