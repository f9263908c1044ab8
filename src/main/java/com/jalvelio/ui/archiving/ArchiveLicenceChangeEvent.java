package com.jalvelio.ui.archiving;

/**
 * Posted when the archiving licence is known or changes; the File menu shows the archive item only
 * while licensed.
 */
public class ArchiveLicenceChangeEvent {
    private final boolean licensed;

    public ArchiveLicenceChangeEvent(boolean licensed) {
        this.licensed = licensed;
    }

    public boolean isLicensed() {
        return licensed;
    }
}
