/*
 * Holds the services needed to serve one local connection and builds a new ServiceComms for each
 * given Socket. Every ServiceComms created gets the same service references, so those services are
 * shared across all connections and only the socket differs. The constructor takes the services in
 * one order and create passes them in another, with layoutService moved after taskTracker, so the
 * two argument lists must be kept matched by type and position.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.services.FeaturesEmptyService;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.common.StringResource;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.schedule.ScheduleService;

import java.io.IOException;
import java.net.Socket;

class ServiceCommsFactory {
    private final TaskProcessor taskProcessor;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final TaskTracker taskTracker;
    private final FeaturesEmptyService featuresEmptyService;
    private final BackupsService backupsService;
    private final ScheduleService scheduleService;
    private final SecurityServiceProvider securityServiceProvider;

    /**
     * Arguments are stored as given, with no checks.
     */
    public ServiceCommsFactory(SecurityServiceProvider securityServiceProvider,
                               AccountSettingsManager accountSettingsManager,
                               StringResource strRes,
                               LayoutService layoutService,
                               TaskProcessor taskProcessor,
                               TaskTracker taskTracker,
                               FeaturesEmptyService featuresEmptyService,
                               BackupsService backupsService,
                               ScheduleService scheduleService) {
        this.securityServiceProvider = securityServiceProvider;
        this.accountSettingsManager = accountSettingsManager;
        this.strRes = strRes;
        this.layoutService = layoutService;
        this.taskProcessor = taskProcessor;
        this.taskTracker = taskTracker;
        this.featuresEmptyService = featuresEmptyService;
        this.backupsService = backupsService;
        this.scheduleService = scheduleService;
    }

    /**
     * Any IOException from the ServiceComms constructor reaches the caller unchanged.
     */
    ServiceComms create(Socket socket) throws IOException {
        return new ServiceComms(socket, securityServiceProvider, accountSettingsManager, strRes, taskProcessor, taskTracker, layoutService, featuresEmptyService, backupsService, scheduleService);
    }
}
