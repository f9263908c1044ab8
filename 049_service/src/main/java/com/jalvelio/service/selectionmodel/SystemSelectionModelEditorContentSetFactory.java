package com.jalvelio.service.selectionmodel;

import java.io.IOException;

public interface SystemSelectionModelEditorContentSetFactory {

   /**
    * Builds a content set from the files, marking whether it is default.
    */
   SelectionModelEditorContentSet loadSet(boolean defaultSet, SelectionModelEditorFileSet fileSet) throws IOException;
}
