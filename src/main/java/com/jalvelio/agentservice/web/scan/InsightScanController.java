/*
 * Exposes REST endpoints under "scans" for starting, polling and stopping the insight scan task,
 * and for reading and writing insight settings in the account's setting store. A POST first asks
 * insightScanTaskService whether a task is running and only then queues a new one through
 * scanAnalysisTaskService. Status, running and stop requests go straight to
 * insightScanTaskService. The two settings endpoints share one setting store taken from
 * accountSettingsManager, and a write must be followed by a save for the change to be persisted.
 */
package com.jalvelio.agentservice.web.scan;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.analysis.ScanAnalysisTaskService;
import com.jalvelio.agentservice.web.TaskUtil;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.insight.services.InsightService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("scans")
public class InsightScanController {
    private final ScanAnalysisTaskService scanAnalysisTaskService;
    private final StringResource strRes;
    private final InsightService insightService;
    private final AccountSettingsManager accountSettingsManager;
    private final InsightScanTaskService insightScanTaskService;

    @Autowired
    public InsightScanController(ScanAnalysisTaskService scanAnalysisTaskService, StringResource strRes, InsightService insightService, AccountSettingsManager accountSettingsManager, InsightScanTaskService insightScanTaskService) {
        this.scanAnalysisTaskService = scanAnalysisTaskService;
        this.strRes = strRes;
        this.insightService = insightService;
        this.accountSettingsManager = accountSettingsManager;
        this.insightScanTaskService = insightScanTaskService;
    }

    /**
     * Both refusals answer 202 with a localized text body: one when a task is already running, one
     * when queueing yields no id. A client can tell them from a real queueing only by the body,
     * not by the status code.
     */
    @PostMapping
    public ResponseEntity<?> queueScanTask(UriComponentsBuilder uriComponentsBuilder) {
        //verify that the task isn't already running
        if (insightScanTaskService.taskRunning()) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(strRes.getString("analysis.insight.controller.already.running"));
        }

        //queue the scan task
        Optional<String> taskId = scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.REST);
        if (taskId.isPresent()) {
            // The request's URI builder is passed along with the task id so the response can be
            // built relative to the incoming request.
            return TaskUtil.createTaskResponse(taskId.get(), uriComponentsBuilder);
        } else {
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(strRes.getString("analysis.insight.controller.not.supported"));
        }
    }

    @GetMapping("/settings")
    public ResponseEntity<?> getInsightSettings() {
        InsightTransferModel model = insightService.getInsightSettings(getSettingStore());
        return ResponseEntity.ok().body(model);
    }

    @PutMapping("/settings")
    public ResponseEntity<?> setRemoteTunnelSettings(@RequestBody InsightTransferModel model) throws IOException {
        // The settings are written into the store before saveSettingsStore runs; calling them in
        // the other order would save the previous values. An IOException from the save reaches the
        // caller rather than producing the 200.
        insightService.setInsightSettings(model, getSettingStore());
        accountSettingsManager.saveSettingsStore();
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @GetMapping("/task/running")
    public boolean scanCurrentlyRunning() {
        return insightScanTaskService.taskRunning();
    }

    @GetMapping("/task/status")
    public ResponseEntity<?> runningScanResults() {
        // When there are no results, the endpoint answers 204 with an empty body rather than 404.
        Optional<InsightScanTaskResult> results = insightScanTaskService.getResults();
        if (results.isPresent()) {
            return ResponseEntity.ok(results.get());
        } else {
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        }
    }

    @PostMapping("/task/stop")
    public ResponseEntity<?> stopCurrentlyRunningScan() {
        // The 202 is returned as soon as stop() returns, and it is returned whether or not a task
        // was running.
        insightScanTaskService.stop();
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }

    /**
     * The store is fetched from the manager on every call, so both settings endpoints work on
     * whichever store the manager holds at that moment.
     */
    private SettingStore getSettingStore() {
        return accountSettingsManager.getSettingStore();
    }
}
