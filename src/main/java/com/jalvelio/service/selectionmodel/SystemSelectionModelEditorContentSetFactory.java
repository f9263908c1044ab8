package com.jalvelio.service.selectionmodel;

import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.List;

/**
 * Platform-specific source of content sets. loadSet builds a set from a settings store and a file
 * set, marked as default or not. Both methods can fail with an IOException.
 */
public interface SystemSelectionModelEditorContentSetFactory {

   SelectionModelEditorContentSet loadSet(SettingStore settingStore, boolean defaultSet, SelectionModelEditorFileSet fileSet) throws IOException;

   /**
    * The system entries added to every content set.
    */
   List<ContentSetObjectEntry> getContentSetObjectEntries() throws IOException;
}
