/*
 * Builds a scan selection model by folding the writer editors from every size service into one
 * pair of layered selection editors and then building both. A fresh pair of empty editors is the
 * identity of the reduce, and each service's editors, obtained with the issue handler, are merged
 * into the running result in list order.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;

import java.util.List;

public class AnalysisScanSelectionModelFactory implements ScanSelectionModelFactory {
    private final List<VssSizeService> services;
    private final IssueHandler issueHandler;

    public AnalysisScanSelectionModelFactory(List<VssSizeService> services, IssueHandler issueHandler) {
        this.services = services;
        this.issueHandler = issueHandler;
    }

    @Override
    public ScanSelectionModel createModel() {
        BasicLayeredSelectionModelEditor writerSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
        VssWriterEditors identityWriterEditor = new VssWriterEditors(writerSelectionModelEditor, ignoreLastModifiedEditor);
        // With an empty service list the reduce returns the identity, so the model is built from
        // the two empty editors.
        VssWriterEditors writerEditor = services.stream()
                .map(s -> s.getVssWriterEditors(issueHandler))
                .reduce(identityWriterEditor, VssWriterEditors::merge);
        return new ScanSelectionModel(
                writerEditor.getVssWriterSelectionModelEditor().build(),
                writerEditor.getIgnoreLastModifiedEditor().build());
    }
}
