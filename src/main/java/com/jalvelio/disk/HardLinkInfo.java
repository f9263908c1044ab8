package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraMap;

public class HardLinkInfo {

    /**
     * Only whether a hard link id is present matters here, not its value; any non-null entry
     * counts as a hard link.
     */
    public static boolean isHardLink(final ExtraMap extraMap) {
        return extraMap.get(ExtraDataKeys.WIN32_HARD_LINK_ID) != null;
    }

}
