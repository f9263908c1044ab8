/*
 * One callback type combining tree-entry and table-entry notifications, so a single object
 * receives both.
 */
package com.jalvelio.ui.files;

interface FilesUiTreeCallback
    extends FilesUiTreeEntryCallback, FilesUiTableEntryCallback {

}
