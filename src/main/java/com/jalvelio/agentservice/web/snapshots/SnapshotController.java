/*
 * Exposes the snapshot export and import configuration under /snapshot, all by delegating to
 * SnapshotService. PUT stores settings, GET reads them back, POST on the validate paths hands a
 * model to the service for checking, and GET networkShareSupported reports a boolean. The GET
 * handlers do not return the stored model as is: they wrap it in a new model whose credentials are
 * rebuilt from the username alone.
 */
package com.jalvelio.agentservice.web.snapshots;

import com.jalvelio.agentservice.snapshot.SnapshotService;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.service.locations.InvalidPathException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/snapshot")
public class SnapshotController {
    private final SnapshotService snapshotService;

    @Autowired
    public SnapshotController(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    @RequestMapping(value = "/export", method = RequestMethod.PUT)
    public ResponseEntity<?> setExportSnapshotSettings(@RequestBody SnapshotExportTransferModel snapshotExportTransferModel) throws IOException {
        snapshotService.setSnapshotExportSettings(snapshotExportTransferModel);

        // Success is a plain 200 with no body. An IOException from the service propagates, so a
        // failed store never reaches this return.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/import", method = RequestMethod.PUT)
    public ResponseEntity<?> setImportSnapshotSettings(@RequestBody SnapshotImportTransferModel snapshotImportTransferModel) throws IOException {
        snapshotService.setSnapshotImportSettings(snapshotImportTransferModel);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/export", method = RequestMethod.GET)
    public ResponseEntity<?> getExportSnapshotSettings() {
        SnapshotExportTransferModel model = snapshotService.getSnapshotExportSettings();
        // getCredentials() is mapped over, so an absent credential stays absent. A present one is
        // replaced by a CredentialsModel built only from the username, and no other credential
        // field is copied into the reply.
        return ResponseEntity.ok()
                .body(new SnapshotExportTransferModel(model, model.getCredentials().map(cred -> new CredentialsModel(cred.getUsername()))));
    }

    @RequestMapping(value = "/import", method = RequestMethod.GET)
    public ResponseEntity<?> getImportSnapshotSettings() {
        SnapshotImportTransferModel model = snapshotService.getSnapshotImportSettings();

        // Same credential handling as the export getter: only the username is carried into the
        // returned model.
        return ResponseEntity.ok()
                .body(new SnapshotImportTransferModel(model, model.getCredentials().map(cred -> new CredentialsModel(cred.getUsername()))));
    }

    @RequestMapping(value = "/export/validate", method = RequestMethod.POST)
    public ResponseEntity<?> validateExportSnapshotSettings(@RequestBody SnapshotExportTransferModel snapshotExportTransferModel) throws IOException, InvalidPathException {
        // Validation failures surface as IOException or InvalidPathException thrown through this
        // method. If neither is thrown, the caller gets 200.
        snapshotService.validateModelExport(snapshotExportTransferModel);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/import/validate", method = RequestMethod.POST)
    public ResponseEntity<?> validateImportSnapshotSettings(@RequestBody SnapshotImportTransferModel snapshotImportTransferModel) throws IOException, InvalidPathException {
        snapshotService.validateModelImport(snapshotImportTransferModel);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/networkShareSupported", method = RequestMethod.GET)
    public boolean isLocalCopyNetworkShareSupported() {
        // Returned as a bare JSON true or false.
        return snapshotService.isNetworkShareSupported();
    }
}
