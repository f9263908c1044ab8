/*
 * Builds a scan selection model by asking every size service for its writer editors, all with the
 * same issue handler, and folding them into one pair with VssWriterEditors::merge, starting from
 * an identity pair of two empty layered editors. The merged pair's writer selection editor and
 * ignore-last-modified editor are then built into the model's two parts.
 */
package com.jalvelio.service.size;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;

import java.util.List;

public class SizeScanSelectionModelFactory implements ScanSelectionModelFactory {

    private final List<VssSizeService> services;
    private final IssueHandler issueHandler;

    public SizeScanSelectionModelFactory(List<VssSizeService> services, IssueHandler issueHandler) {
        this.services = services;
        this.issueHandler = issueHandler;
    }

    public ScanSelectionModel createModel() {
        BasicLayeredSelectionModelEditor writerSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
        VssWriterEditors identityWriterEditor = new VssWriterEditors(writerSelectionModelEditor, ignoreLastModifiedEditor);
        // An empty services list leaves the identity pair as the result, so the model is built
        // from two empty editors.
        VssWriterEditors writerEditor = services.stream()
                .map(service -> service.getVssWriterEditors(issueHandler))
                .reduce(identityWriterEditor, VssWriterEditors::merge);
        return new ScanSelectionModel(writerEditor.getVssWriterSelectionModelEditor().build(), writerEditor.getIgnoreLastModifiedEditor().build());
    }
}
