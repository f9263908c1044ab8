package com.jalvelio.service.report.selection;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.FilterModelReportConsolidatorFactory;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.filters.model.FiltersModelProvider;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.locations.LogsLocation;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the task that writes a report of the backup selection (the selected and excluded roots of
 * the local and network selections, and the filter rules) to a text file in the logs folder. A live
 * report takes the filters in force now; otherwise the filters saved with the backup of the given
 * date, where its index is kept in the backup history, and the filters in force now where it is not.
 */
@Component
public class SelectionReportGeneratorTaskFactory {
    private final StringResource strRes;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final BackupSetService backupSetService;
    private final FilterService filterService;
    private final FilterIO filterIO;
    private final FilterModelReportConsolidatorFactory consolidatorFactory;
    private final AccountSettingsManager accountSettingsManager;
    private final BackupHistoryLocation backupHistoryLocation;
    private final LogsLocation logsLocation;

    @Autowired
    public SelectionReportGeneratorTaskFactory(StringResource strRes,
                                               SimpleTaskBuilderFactory taskBuilderFactory,
                                               BackupSetService backupSetService,
                                               FilterService filterService,
                                               FilterIO filterIO,
                                               FilterModelReportConsolidatorFactory consolidatorFactory,
                                               AccountSettingsManager accountSettingsManager,
                                               BackupHistoryLocation backupHistoryLocation,
                                               LogsLocation logsLocation) {
        this.strRes = strRes;
        this.taskBuilderFactory = taskBuilderFactory;
        this.backupSetService = backupSetService;
        this.filterService = filterService;
        this.filterIO = filterIO;
        this.consolidatorFactory = consolidatorFactory;
        this.accountSettingsManager = accountSettingsManager;
        this.backupHistoryLocation = backupHistoryLocation;
        this.logsLocation = logsLocation;
    }

    /**
     * A null live flag counts as a live report; a null date as now.
     */
    public SimpleTaskBuilderFactory.Builder createTask(Instant date, Boolean liveReportStatus,
                                                      TelemetrySessionProvider telemetrySessionProvider) {
        boolean live = liveReportStatus == null || liveReportStatus;
        Instant reportDate = date == null ? Instant.now() : date;
        CancellationToken cancellationToken = new CancellationToken();
        Tasklet.Factory taskletFactory = new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return "SelectionReport";
            }

            @Override
            public Tasklet create(Instant startTime) {
                SettingStore settingStore = accountSettingsManager.getSettingStore();
                return new SelectionReportTasklet(strRes, telemetrySessionProvider.get(), cancellationToken,
                        backupSetService, filtersOf(live, reportDate, settingStore), live, reportDate,
                        logsLocation.resolvePath(settingStore));
            }
        };
        return taskBuilderFactory.builder(taskletFactory).withCancellationToken(cancellationToken);
    }

    private FiltersModelProvider filtersOf(boolean live, Instant date, SettingStore settingStore) {
        Optional<UUID> accountId = accountSettingsManager.getAccountInfo().getAccountId();
        if (live || !accountId.isPresent()) {
            return () -> filterIO.convert(filterService.getFilterModel());
        }
        // The filters a backup was made with are kept among its metadata, in the meta folder of
        // its index in the backup history.
        Path indexPath = new OnlineBackupLocationFactory(backupHistoryLocation.resolvePath(settingStore))
                .getIndexDirectoryPath(accountId.get(), BackupDate.fromInstant(date));
        return consolidatorFactory.createFilterModelReportConsolidator(
                indexPath.resolve("meta").resolve(FilterModel.MODEL_NAME));
    }
}
