package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiBrand;

/**
 * The main window's title: the brand's long title, with its version and branch.
 */
final class WindowTitleFactory {

    private WindowTitleFactory() {
    }

    static String getWindowTitle(StringResource strRes, UiBrand brand) {
        return brand.getLongTitle();
    }
}
