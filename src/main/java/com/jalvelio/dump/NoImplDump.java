package com.jalvelio.dump;

import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;

/**
 * A dump that only reports its status: it changes no selection and no index, and holds nothing to
 * close.
 */
public abstract class NoImplDump implements Dump {
    @Override
    public SelectionModelCustomizer getFileSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    @Override
    public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    @Override
    public IndexCustomizer getIndexCustomizer() {
        return new AbsentIndexCustomizer();
    }

    @Override
    public void close() {
        // Nothing is held.
    }
}
