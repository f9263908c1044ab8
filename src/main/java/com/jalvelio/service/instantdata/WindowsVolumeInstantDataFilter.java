/*
 * Decides whether a Windows volume is an InstantData drive by asking the InstantData service about
 * its serial number, and turns any failure of that check into a logged false.
 */
package com.jalvelio.service.instantdata;

import com.jalvelio.common.StringResource;
import com.jalvelio.disk.win32.VolumeFilter;
import com.jalvelio.disk.win32.VolumeInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsVolumeInstantDataFilter implements VolumeFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsVolumeInstantDataFilter.class);

    private final InstantDataDriveService instantDataService;
    private final StringResource stringResource;

    public WindowsVolumeInstantDataFilter(InstantDataDriveService instantDataService, StringResource stringResource) {
        this.instantDataService = instantDataService;
        this.stringResource = stringResource;
    }

    /**
     * True only when the volume serial is in the InstantData set. Any exception yields false.
     */
    public boolean filter(VolumeInformation information) {
        try {
            return instantDataService.isInstantDataDrive(information.getVolumeSerialNumber());
        } catch (Exception e) {
            // The volume name goes in as the message argument, and the exception, passed last, is
            // logged with its stack trace.
            LOGGER.error(stringResource.getString("could.not.determine.if.volume.0.is.an.instant.data.drive"), information.getVolumeName(), e);
            // On failure, a volume is never counted as an InstantData drive.
            return false;
        }
    }
}
