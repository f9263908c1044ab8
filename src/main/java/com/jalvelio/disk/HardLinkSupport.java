package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.unix.UnixHardLink;
import com.jalvelio.disk.win32.Win32HardLink;
import com.jalvelio.scan.HardLink;

import java.util.Optional;

/**
 * Reads the hard link recorded in an item's extra data, from either platform's key.
 */
public class HardLinkSupport {
    public Optional<HardLink> from(ExtraMap extraMap) {
        // Written by UnixHardLink.applyTo.
        ExtraData unixLink = extraMap.get("UNIX_HARDLINK_INFO");
        if (unixLink != null) {
            return Optional.of(UnixHardLink.decode(unixLink.getData()));
        }
        return Win32HardLink.from(extraMap);
    }
}
