package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraMap;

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

    /**
     * Whether the entry's extras hold the reparse data of a Windows symbolic link.
     */
    public static boolean isSymbolicLink(ExtraMap extraMap) {
        return symbolicLink(extraMap).isPresent();
    }

    /**
     * The substitute name (the target) of the symbolic link in the entry's extras; empty when
     * they hold no symbolic link.
     */
    public static Optional<String> getReparseSymbolicLinkSubstitute(ExtraMap extraMap) {
        return symbolicLink(extraMap).flatMap(reparseData -> reparseData.getReparseInfo().getSubstituteName());
    }

    private static Optional<ReparseData> symbolicLink(ExtraMap extraMap) {
        return ReparseData.from(extraMap)
                .map(extraData -> new ReparseData(extraData.getData()))
                .filter(reparseData -> reparseData.getReparseTag().isMicrosoft()
                        && reparseData.getReparseTag().isSymbolicLink());
    }
}
