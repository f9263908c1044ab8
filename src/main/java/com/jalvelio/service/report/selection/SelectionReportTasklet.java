/*
 * Writes a selection report to a text file named from the report date: a header line, one line per
 * inclusion root of the local and then the network selection, then each filter rule as one line of
 * JSON. Every line written adds to a shared counter that getStatus shows as progress while execute
 * runs. The cancellation token is checked before each line. On an IOException or unchecked
 * exception the partial file is deleted and the exception rethrown. A telemetry event records the
 * live flag and the line count.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.filters.model.FiltersModelProvider;
import com.jalvelio.service.tasks.Tasklet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talrotro.telemetry.TelemetrySession;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one selection report: SelectionReport-yyyyMMdd-HHmmss.txt in the logs folder. A cancelled
 * run leaves no file behind.
 */
class SelectionReportTasklet implements Tasklet {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionReportTasklet.class);
    /**
     * The system zone lets an Instant be formatted as local time; a local time of 14:05:09 gives
     * the suffix "-140509".
     */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault());

    private final StringResource strRes;
    private final TelemetrySession telemetrySession;
    private final CancellationToken cancellationToken;
    private final BackupSetService backupSetService;
    private final FiltersModelProvider filters;
    private final boolean live;
    private final Instant date;
    private final Path logsPath;
    /**
     * A plain mapper, used only to turn each filter template into one line of JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Volatile so that getStatus, which may run on another thread, sees the increments made by
     * execute.
     */
    private volatile int written;

    SelectionReportTasklet(StringResource strRes, TelemetrySession telemetrySession, CancellationToken cancellationToken,
                           BackupSetService backupSetService, FiltersModelProvider filters, boolean live, Instant date,
                           Path logsPath) {
        this.strRes = strRes;
        this.telemetrySession = telemetrySession;
        this.cancellationToken = cancellationToken;
        this.backupSetService = backupSetService;
        this.filters = filters;
        this.live = live;
        this.date = date;
        this.logsPath = logsPath;
    }

    @Override
    public Result execute() throws Exception {
        // A no-op when the folder exists; without it a missing logs folder would make opening the
        // writer fail.
        Files.createDirectories(logsPath);
        // Named from the report date, not the current time; Files.newBufferedWriter truncates by
        // default, so a second report for the same second replaces the first.
        Path report = logsPath.resolve("SelectionReport-" + FILE_DATE.format(date) + ".txt");
        // The writer and the telemetry operation are closed before the catch block runs, so the
        // report file is already closed when it is deleted.
        try (TelemetrySession operation = telemetrySession.startOperation("SelectionReport");
             BufferedWriter out = Files.newBufferedWriter(report, StandardCharsets.UTF_8)) {
            // A live report shows when it was written; otherwise the header names the backup whose
            // filters are listed.
            out.write(live ? "Selection report (live), " + FILE_DATE.format(Instant.now())
                    : "Selection report with the filters of the backup of " + BackupDate.fromInstant(date).toDisplayString());
            out.newLine();
            writeSelection(out, "Local selection", backupSetService.getLocalSelectionModel(false));
            writeSelection(out, "Network selection", backupSetService.getNetworkSelectionModel(false));
            out.newLine();
            out.write("Filters");
            out.newLine();
            // The filter provider is read only here, when the task runs, not when the tasklet is
            // made.
            for (FilterTemplate filter : filters.getFiltersModel().getFilters()) {
                cancellationToken.check();
                out.write("  " + mapper.writeValueAsString(filter));
                out.newLine();
                written++;
            }
            // The entries count covers the selection roots and filters alike, since all of them
            // raise the same counter.
            operation.trackEvent("SelectionReport", ImmutableMap.of("live", Boolean.toString(live)),
                    ImmutableMap.of("entries", (double) written));
        } catch (IOException | RuntimeException e) {
            // Removes the partial report; deleteIfExists does not fail if the file was never made.
            Files.deleteIfExists(report);
            throw e;
        }
        // Logged only after the try block completes, so a failed run logs nothing here.
        LOGGER.info(strRes.format("selection.report.written.0", report));
        // A success result with an empty list.
        return new Result(false, false, new GenericServiceTaskSuccess(), Collections.emptyList());
    }

    /**
     * One line per inclusion root: whether it is a folder or a file, its path and whether it is
     * included (Maybe: only entries below it are).
     */
    private void writeSelection(BufferedWriter out, String title, SelectionModel model) throws IOException {
        // A blank line before each title separates the sections.
        out.newLine();
        out.write(title);
        out.newLine();
        // Only the inclusion roots are listed, not the entries below them.
        for (InclusionEntry entry : model.listInclusionRoots()) {
            cancellationToken.check();
            // Joined with the platform's separator, so paths read as they do locally.
            String path = entry.getPath().getFullPath(String.valueOf(File.separatorChar));
            // Two-space indent, matching the filter lines.
            StringBuilder line = new StringBuilder("  ");
            entry.accept(new InclusionEntryVisitor() {
                @Override
                public void visit(InclusionItem item) {
                    // "file   " is padded to seven characters, the width of "folder ", so the
                    // inclusion answers line up; a file is checked as a SelectionItem with size 0.
                    line.append("file   ").append(model.isIncluded(new SelectionItem(item.getPath(), 0L)));
                }

                @Override
                public void visit(InclusionNode node) {
                    // A folder is checked as a SelectionNode on its path.
                    line.append("folder ").append(model.isIncluded(new SelectionNode(node.getPath())));
                }
            });
            // The path goes last, giving a line such as "  folder <answer> <path>".
            out.write(line.append(' ').append(path).toString());
            out.newLine();
            written++;
        }
    }

    @Override
    public TaskStatusValue getStatus() {
        // A fresh progress on each call; only the position is set, so it counts lines written
        // without a total.
        TaskProgress progress = new TaskProgress();
        progress.setPosition(written);
        progress.setMessage(strRes.getString("selection.report.generating"));
        TaskStatusGenericProgress status = new TaskStatusGenericProgress();
        status.setProgress(progress);
        return status;
    }
}
