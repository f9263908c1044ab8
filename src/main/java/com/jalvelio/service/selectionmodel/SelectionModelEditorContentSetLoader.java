package com.jalvelio.service.selectionmodel;

import java.io.IOException;

/**
 * Loads a SelectionModelEditorContentSet on demand, and may fail with an IOException.
 */
public interface SelectionModelEditorContentSetLoader {
   SelectionModelEditorContentSet load() throws IOException;
}
