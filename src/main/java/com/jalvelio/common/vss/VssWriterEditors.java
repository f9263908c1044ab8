/*
 * Pairs the snapshot writer selection editor with the ignore-last-modified editor, both required
 * non-null; merge combines two pairs field by field.
 */
package com.jalvelio.common.vss;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

import static com.google.common.base.Preconditions.checkNotNull;

public class VssWriterEditors {
    private final BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor;
    private final BasicLayeredSelectionModelEditor ignoreLastModifiedEditor;

    public VssWriterEditors(BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor, BasicLayeredSelectionModelEditor ignoreLastModifiedEditor) {
        checkNotNull(vssWriterSelectionModelEditor, "vssWriterSelectionModelEditor");
        checkNotNull(ignoreLastModifiedEditor, "ignoreLastModifiedEditor");
        this.vssWriterSelectionModelEditor = vssWriterSelectionModelEditor;
        this.ignoreLastModifiedEditor = ignoreLastModifiedEditor;
    }

    public BasicLayeredSelectionModelEditor getVssWriterSelectionModelEditor() {
        return vssWriterSelectionModelEditor;
    }

    public BasicLayeredSelectionModelEditor getIgnoreLastModifiedEditor() {
        return ignoreLastModifiedEditor;
    }

    public VssWriterEditors merge(VssWriterEditors that) {
        // Each editor merges only with its counterpart, and a new pair wraps the results, so the
        // constructor's non-null check also guards what merge returns.
        return new VssWriterEditors(vssWriterSelectionModelEditor.merge(that.vssWriterSelectionModelEditor), ignoreLastModifiedEditor.merge(that.ignoreLastModifiedEditor));
    }
}
