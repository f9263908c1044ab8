/*
 * Serves the /archiving REST endpoints when ArchivingSupportedCondition matches: the POST queues a
 * manual archiving task through ArchivingTaskService, and the rest read or change settings held by
 * ArchivingFeature. Most settings come as a PUT and DELETE pair on the same path, where the PUT
 * stores the request body and the DELETE restores a default, either as a literal written here
 * (false, true, an empty list or an empty Optional) or through a reset method on the feature. The
 * POST is the only endpoint that calls the licence check, and it can also change a shared setting
 * as a side effect. Every handler delegates at once, so settings live in the feature and not in
 * this controller.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.stub.ArchivingTaskService;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.stubs.FeatureLicenceCheck;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.ArchivingSupportedCondition;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Registered only when ArchivingSupportedCondition matches; ArchivingUnsupportedController maps
 * GET /archiving/model under ArchivingUnsupportedCondition instead.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
@RestController
@RequestMapping("/archiving")
@Conditional(ArchivingSupportedCondition.class)
public class ArchivingController {

    /**
     * Holds the archiving settings that every model endpoint reads or writes, and that the POST
     * may also change.
     */
    private final ArchivingFeature archivingFeature;

    /**
     * Consulted only by the POST, before anything is changed or queued.
     */
    private final FeatureLicenceCheck featureLicenceCheck;

    /**
     * Queues the archiving task and hands back the task id used to build the POST response.
     */
    private final ArchivingTaskService archivingTaskService;

    /**
     * All three collaborators are injected, and every request shares them.
     */
    @Autowired
    public ArchivingController(ArchivingFeature archivingFeature, FeatureLicenceCheck featureLicenceCheck,
                               ArchivingTaskService archivingTaskService) {
        this.archivingFeature = archivingFeature;
        this.featureLicenceCheck = featureLicenceCheck;
        this.archivingTaskService = archivingTaskService;
    }

    @Operation(summary = "Queue an archiving task",
            description = "The archiving task will search for existing stubs, identify and stub old files"
                    + " and rehydrate modified stubs")
    @PostMapping
    public ResponseEntity<?> queueManualArchivingTask(
            final UriComponentsBuilder uriComponentsBuilder,
            @Parameter(description = "Used to disable the last access update requirement")
            @RequestParam(value = "lastAccessUpdateRequired", defaultValue = "true")
            final boolean lastAccessUpdateRequired,
            @Parameter(description = "Enable to skip archive creation, creating stubs and rehydrating files")
            @RequestParam(value = "dryRun", defaultValue = "false")
            final boolean dryRun,
            @Parameter(description = "Disable to skip stub identification")
            @RequestParam(value = "identifyNewStubs", defaultValue = "true")
            final boolean identifyNewStubs,
            @Parameter(description = "Disable to skip stub creation")
            @RequestParam(value = "createNewStubs", defaultValue = "true")
            final boolean createNewStubs,
            @Parameter(description = "Enable to rehydrate existing stubs")
            @RequestParam(value = "rehydrateExistingStubs", defaultValue = "false")
            final boolean rehydrateExistingStubs,
            @Parameter(description = "Disable to skip rehydrating existing stubs not found in backup")
            @RequestParam(value = "rehydrateExistingStubsNotFoundInBackup", defaultValue = "true")
            final boolean rehydrateExistingStubsNotFoundInBackup,
            @Parameter(description = "Disable to skip rehydrating existing stubs not in selection")
            @RequestParam(value = "rehydrateExistingStubsNotInSelection", defaultValue = "true")
            final boolean rehydrateExistingStubsNotInSelection,
            @Parameter(description = "Disable to skip rehydrating modified stubs")
            @RequestParam(value = "rehydrateModifiedStubs", defaultValue = "true")
            final boolean rehydrateModifiedStubs,
            @Parameter(description = "Enable to attempt rehydrating stubs from a different backup account")
            @RequestParam(value = "rehydrateMismatchStubs", defaultValue = "true")
            final boolean rehydrateMismatchStubs,
            @Parameter(description = "Disable to skip confirming stub rehydration")
            @RequestParam(value = "rehydrationConfirmationEnabled", defaultValue = "true")
            final boolean rehydrationConfirmationEnabled
    ) {
        // Runs first, so if it throws, the request ends before the shared setting below is changed
        // or any task is queued.
        featureLicenceCheck.check();

        // The flag can only turn the shared setting off, never on, and the change outlasts this
        // request: after POST ?lastAccessUpdateRequired=false, a later POST without the parameter
        // leaves it false until PUT or DELETE /model/lastAccessUpdateRequired sets it back.
        if (!lastAccessUpdateRequired) {
            archivingFeature.setLastAccessUpdateRequired(false);
        }
        // Arguments are positional and all boolean, so their order must match the options
        // constructor exactly, because a swapped pair still compiles. lastAccessUpdateRequired is
        // not part of these options; it takes effect only through the feature above.
        ArchivingTaskOptionsModel archivingTaskOptionsModel = new ArchivingTaskOptionsModel(dryRun,
                identifyNewStubs,
                createNewStubs,
                rehydrateExistingStubs,
                rehydrateExistingStubsNotFoundInBackup,
                rehydrateExistingStubsNotInSelection,
                rehydrateModifiedStubs,
                rehydrateMismatchStubs,
                rehydrationConfirmationEnabled);
        // Marked MANUAL to tell this request-driven run apart from other invocation types, and the
        // options travel with this task only.
        String taskId = archivingTaskService.archive(TaskInvocationType.MANUAL, archivingTaskOptionsModel);

        // The task id and the request's URI builder are handed to TaskUtil, which builds the HTTP
        // response.
        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }

    @Operation(summary = "Get the archiving model")
    @GetMapping(value = "model", produces = MediaType.APPLICATION_JSON_VALUE)
    public StubTransferModel getModel() {
        // Also reused by setModel, so the PATCH response has the same shape as this GET.
        return archivingFeature.getTransferModel();
    }

    @Operation(summary = "Whether the licence covers archiving", description = "What the licence check of the tasks tests")
    @GetMapping("licensed")
    public boolean isLicensed() {
        // Answers from the feature's own licence state and does not call featureLicenceCheck, so
        // it reports without failing the request.
        return archivingFeature.isLicensed();
    }

    @Operation(summary = "Update the archiving model")
    @PatchMapping(value = "model", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<StubTransferModel> setModel(@Valid @RequestBody final StubPatchTransferModel model,
                                                      @Parameter(description = "Enable to perform "
                                                              + "validation of the patch (204 No Content - on success)")
                                                      @RequestParam(value = "validateOnly", defaultValue = "false")
                                                      final boolean validateOnly) {

        // Bean validation from @Valid has already run by now, and a body that fails it is rejected
        // by Spring before this method is entered. Reaching here with validateOnly=true therefore
        // means the patch passed, and 204 is returned with nothing applied.
        if (validateOnly) {
            return ResponseEntity.noContent().build();
        }

        // The patch is applied first and the model is read back afterwards, so the 200 body shows
        // the merged state rather than the patch as sent.
        archivingFeature.setModel(model);
        return ResponseEntity.ok(getModel());
    }

    @Operation(summary = "Set the enabled state",
            description = "Configure whether archiving is enabled")
    @PutMapping(value = "/model/enabled", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setEnabled(@RequestBody String enabled) {
        // The body is bound as raw text, and Boolean.parseBoolean gives true only for the text
        // true in any letter case. Any other body, such as 1 or yes, is stored as false.
        archivingFeature.setEnabled(Boolean.parseBoolean(enabled));
    }

    @Operation(summary = "Reset the enabled state to default")
    @DeleteMapping("/model/enabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetEnabled() {
        // The default is written here as false and not asked of the feature, so changing the
        // default means editing this line.
        archivingFeature.setEnabled(false);
    }

    @Operation(summary = "Set the lag duration",
                description = "The lag duration is the time that must elapse before a file will become eligible "
                        + "for stubbing")
    @PutMapping(value = "/model/lagDuration", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setLagDuration(@RequestBody Duration duration) {
        // The bound Duration is passed on as received, and this method imposes no lower or upper
        // limit.
        archivingFeature.setLagDuration(duration);
    }

    @Operation(summary = "Reset the lag duration to default")
    @DeleteMapping("/model/lagDuration")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetLagDuration() {
        // Unlike the enabled flag, the default for the lag duration is chosen by the feature.
        archivingFeature.resetLagDuration();
    }

    @Operation(summary = "Set last access update required",
            description = "Configure whether the last access update process should "
                    + "have been in-effect for the configured duration before creating stubs")
    @PutMapping(value = "/model/lastAccessUpdateRequired", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setLastAccessUpdateRequired(@RequestBody String required) {
        // Parsed the same way as setEnabled: only the text true, in any letter case, enables the
        // setting.
        archivingFeature.setLastAccessUpdateRequired(Boolean.parseBoolean(required));
    }

    @Operation(summary = "Reset last access update required to default")
    @DeleteMapping("/model/lastAccessUpdateRequired")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetLastAccessUpdateRequired() {
        // The default is true here, which is the value that the POST's lastAccessUpdateRequired
        // parameter can switch off but never restore.
        archivingFeature.setLastAccessUpdateRequired(true);
    }

    @Operation(summary = "Set the last access update duration",
            description = "The last access update duration is the duration "
                    + "for which last access times must be updated on a mount point before files will be stubbed")
    @PutMapping(value = "/model/lastAccessUpdateDuration", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setLastAccessUpdateDuration(@RequestBody Duration duration) {
        // Wrapped in Optional.of to mark an explicit value, while the matching DELETE stores
        // Optional.empty as the default.
        archivingFeature.setLastAccessUpdateDuration(Optional.of(duration));
    }

    @Operation(summary = "Reset the last access update duration to default")
    @DeleteMapping("/model/lastAccessUpdateDuration")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetLastAccessUpdateDuration() {
        archivingFeature.setLastAccessUpdateDuration(Optional.empty());
    }

    @Operation(summary = "Set the most recent backup server for stubbing",
               description = "The most recent backup used for stubbing will be resolved from this server")
    @PutMapping(value = "/model/mostRecentBackupServerForStubbing", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setMostRecentBackupServerForStubbing(@RequestBody MostRecentBackupServer server) {
        // The same Optional convention as the last access update duration: a value when set, empty
        // when reset.
        archivingFeature.setMostRecentBackupServerForStubbing(Optional.of(server));
    }

    @Operation(summary = "Reset the most recent backup server for stubbing to default")
    @DeleteMapping("/model/mostRecentBackupServerForStubbing")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetMostRecentBackupServerForStubbing() {
        // An empty Optional leaves the stubbing server to whatever default the feature applies.
        archivingFeature.setMostRecentBackupServerForStubbing(Optional.empty());
    }

    @Operation(summary = "Set the most recent backup server for rehydration",
               description = "The most recent backup uses for rehydration will be resolved from this server")
    @PutMapping(value = "/model/mostRecentBackupServerForRehydration", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setMostRecentBackupServerForRehydration(@RequestBody MostRecentBackupServer server) {
        // This setting is kept apart from the stubbing server, so stubbing and rehydration can
        // each resolve their backup from a different server.
        archivingFeature.setMostRecentBackupServerForRehydration(Optional.of(server));
    }

    @Operation(summary = "Reset the most recent backup server for rehydration to default")
    @DeleteMapping("/model/mostRecentBackupServerForRehydration")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetMostRecentBackupServerForRehydration() {
        // Resets only the rehydration server, and the stubbing server is left as it is.
        archivingFeature.setMostRecentBackupServerForRehydration(Optional.empty());
    }

    @Operation(summary = "Set the archive missing check",
               description = "The archive missing check will be performed to verify which files may be stubbed")
    @PutMapping(value = "/model/archiveMissingCheckEnabled", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setArchiveMissingCheckEnabled(@RequestBody String enabled) {
        // Parsed with Boolean.parseBoolean like the other text-bodied flags.
        archivingFeature.setArchiveMissingCheckEnabled(Boolean.parseBoolean(enabled));
    }

    @Operation(summary = "Reset the archive missing check to default")
    @DeleteMapping("/model/archiveMissingCheckEnabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetArchiveMissingCheckEnabled() {
        // Unlike the folder filter flags, this check defaults to true when reset.
        archivingFeature.setArchiveMissingCheckEnabled(true);
    }

    @Operation(summary = "Set the folder inclusions enabled state",
               description = "Configure whether the folder inclusions will be taken into "
                       + "account when searching for eligible stubs")
    @PutMapping(value = "/model/folderInclusionsEnabled", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setFolderInclusionsEnabled(@RequestBody String enabled) {
        // This flag is stored apart from the inclusion list itself, so turning it off keeps the
        // list, and turning it back on uses that list again.
        archivingFeature.setFolderInclusionsEnabled(Boolean.parseBoolean(enabled));
    }

    @Operation(summary = "Reset the folder inclusions enabled state to default")
    @DeleteMapping("/model/folderInclusionsEnabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetFolderInclusionsEnabled() {
        // Resets only the flag, and the stored inclusion list is untouched.
        archivingFeature.setFolderInclusionsEnabled(false);
    }

    @Operation(summary = "Set the folder inclusions",
               description = "Configure the folder inclusions to take into account "
                       + "when searching for eligible stubs")
    @PutMapping(value = "/model/folderInclusions", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setFolderInclusions(@RequestBody List<String> inclusions) {
        // The list replaces the stored inclusions as a whole, and items are not merged with
        // earlier ones.
        archivingFeature.setFolderInclusions(inclusions);
    }

    @Operation(summary = "Reset the folder inclusions to default")
    @DeleteMapping("/model/folderInclusions")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetFolderInclusions() {
        // An empty list is the default, and it is stored whether or not inclusions are enabled.
        archivingFeature.setFolderInclusions(Collections.emptyList());
    }

    @Operation(summary = "Set the folder exclusions enabled state",
            description = "Configure whether the folder exclusions will be taken into "
                    + "account when searching for eligible stubs")
    @PutMapping(value = "/model/folderExclusionsEnabled", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setFolderExclusionsEnabled(@RequestBody String enabled) {
        // Mirrors the inclusions flag, with its own separately stored value.
        archivingFeature.setFolderExclusionsEnabled(Boolean.parseBoolean(enabled));
    }

    @Operation(summary = "Reset the folder exclusions enabled state to default")
    @DeleteMapping("/model/folderExclusionsEnabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetFolderExclusionsEnabled() {
        // Defaults to false, as the inclusions flag does, and the exclusion list is untouched.
        archivingFeature.setFolderExclusionsEnabled(false);
    }

    @Operation(summary = "Set the folder exclusions",
            description = "Configure the folder exclusions to take into account "
                    + "when searching for eligible stubs")
    @PutMapping(value = "/model/folderExclusions", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setFolderExclusions(@RequestBody List<String> exclusions) {
        // Replaces the stored exclusions as a whole, and these are independent of the inclusions.
        archivingFeature.setFolderExclusions(exclusions);
    }

    @Operation(summary = "Reset the folder exclusions to default")
    @DeleteMapping("/model/folderExclusions")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetFolderExclusions() {
        // Clears only the exclusion list, and its enabled flag keeps its value.
        archivingFeature.setFolderExclusions(Collections.emptyList());
    }

    @Operation(hidden = true, summary = "Reset the service mock option")
    @DeleteMapping("/model/serviceMock")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetServiceMock() {
        // The hidden flag keeps this and the other serviceMock endpoints out of the generated
        // OpenAPI document, although they stay reachable. The reset itself is left to the feature.
        archivingFeature.resetServiceMock();
    }

    @Operation(hidden = true, summary = "Set the bypass installer option",
            description = "The service will skip installation of the Rehydration Service")
    @PutMapping(value = "/model/serviceMock/bypassInstallation", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setServiceMockBypassInstallation(@RequestBody boolean bypassInstallation) {
        // Unlike the text-bodied flags above, these serviceMock flags are bound from a JSON
        // boolean by the message converter.
        archivingFeature.setServiceMockBypassInstallation(bypassInstallation);
    }

    @Operation(hidden = true, summary = "Set the bypass installer verification option",
            description = "The service will skip verification of the Rehydration Service installer")
    @PutMapping(value = "/model/serviceMock/doNotVerify", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setServiceMockDoNotVerify(@RequestBody boolean doNotVerify) {
        // Stored as given, and its effect on installer verification is up to the feature.
        archivingFeature.setServiceMockDoNotVerify(doNotVerify);
    }

    @Operation(hidden = true, summary = "Set the bypass installer installation option",
            description = "The service will skip installation of the Rehydration Service")
    @PutMapping(value = "/model/serviceMock/doNotInstall", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setServiceMockDoNotInstall(@RequestBody boolean doNotInstall) {
        // Stored as given through the feature, like the other serviceMock flags.
        archivingFeature.setServiceMockDoNotInstall(doNotInstall);
    }

    @Operation(hidden = true, summary = "Set the service mock volume monitored option")
    @PutMapping(value = "/model/serviceMock/volumes/{id}/monitored", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setServiceMockVolumeMonitored(@PathVariable("id") String id, @RequestBody boolean monitored) {
        // The volume id comes from the path and is passed through unchanged, with no check here
        // that such a volume exists.
        archivingFeature.setServiceMockVolumeMonitored(id, monitored);
    }

    @Operation(hidden = true, summary = "Set the service mock volume last access updated days enabled option")
    @PutMapping(value = "/model/serviceMock/volumes/{id}/lastAccessUpdateDaysEnabled",
                consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setServiceMockVolumeLastAccessUpdateDaysEnabled(@PathVariable("id") String id,
            @RequestBody int lastAccessUpdateDaysEnabled) {
        // The day count is bound as a primitive int from the JSON body and passed on unchecked, so
        // zero or negative values reach the feature as sent.
        archivingFeature.setServiceMockVolumeLastAccessUpdateDaysEnabled(id, lastAccessUpdateDaysEnabled);
    }

}
