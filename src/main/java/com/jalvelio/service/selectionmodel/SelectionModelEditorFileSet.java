package com.jalvelio.service.selectionmodel;

import java.io.File;
import java.util.Map;

/**
 * The files a content set is read from, by part.
 */
public interface SelectionModelEditorFileSet {
    Map<ContentSetKey, File> getFileSet();
}
