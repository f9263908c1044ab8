package com.jalvelio.disk.win32;

import java.util.Optional;

public class ReparseDataHelper {
    static boolean isMountPoint(ReparseData reparseData) {
        ReparseTag reparseTag = reparseData.getReparseTag();
        if (reparseTag.isMicrosoft() && reparseTag.isMountPoint()) {
            ReparseInfo reparseInfo = reparseData.getReparseInfo();
            Optional<String> substituteName = reparseInfo.getSubstituteName();
            // get cannot be empty here, because getSubstituteName returns a value for every
            // Microsoft tag.
            return substituteName.get().startsWith("\\??\\Volume{");
        }
        return false;
    }
}
