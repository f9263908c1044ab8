/*
 * Detail views, each paired with its view name. FILE_FULL_TABLE and FILE_COMPACT_TABLE share
 * "file_table", so a view name does not identify a single constant.
 */
package com.jalvelio.ui.files;

/**
 * Detail views and their internal view names.
 */
enum FilesUiDetail {
    EMPTY("empty"),
    FILE_FULL_TABLE("file_table"),
    FILE_COMPACT_TABLE("file_table"),
    ADD_NETWORK_VOLUME("add_network_volume"),
    EDIT_NETWORK_VOLUME("edit_network_volume");

    private final String viewName;

    FilesUiDetail(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }
}
