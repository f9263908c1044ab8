/*
 * Builds the scan selection model by merging the writer-selection and ignore-last-modified editors
 * that each VSS backup service supplies, then building both merged editors into one
 * ScanSelectionModel.
 */
package com.jalvelio.service.backup;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;

import java.util.List;

public class BackupScanSelectionModelFactory implements ScanSelectionModelFactory {
    private final List<VssBackupService> services;
    private final IssueHandler issueHandler;

    public BackupScanSelectionModelFactory(List<VssBackupService> services, IssueHandler issueHandler) {
        this.services = services;
        this.issueHandler = issueHandler;
    }

    public ScanSelectionModel createModel() {
        BasicLayeredSelectionModelEditor writerSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
        // Two empty editors serve as the identity for the reduce, so an empty service list still
        // yields a model, built from empty editors.
        VssWriterEditors identityWriterEditor = new VssWriterEditors(writerSelectionModelEditor, ignoreLastModifiedEditor);

        // Services are merged one after another in list order, and the issue handler is passed to
        // each so it can report problems while supplying its editors.
        VssWriterEditors writerEditor = services.stream()
                .map(service -> service.getVssWriterEditors(issueHandler))
                .reduce(identityWriterEditor, VssWriterEditors::merge);

        // build runs only once, after every service's editors have been merged in.
        return new ScanSelectionModel(
                writerEditor.getVssWriterSelectionModelEditor().build(),
                writerEditor.getIgnoreLastModifiedEditor().build()
        );
    }
}
