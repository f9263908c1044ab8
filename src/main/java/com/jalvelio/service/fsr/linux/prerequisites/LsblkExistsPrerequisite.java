package com.jalvelio.service.fsr.linux.prerequisites;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.fsr.linux.LinuxFsbSupportPrerequisite;
import com.jalvelio.service.fsr.linux.Lsblk;

import org.springframework.stereotype.Component;

/**
 * check if lsblk command is existing.
 */
@Component
class LsblkExistsPrerequisite implements LinuxFsbSupportPrerequisite {
    /**
     * lsblk prerequisite name
     */
    private final String prerequisiteName;

    LsblkExistsPrerequisite(final StringResource stringResource) {
        // Formatted once at construction, with "lsblk" as argument 0.
        this.prerequisiteName = makeName(stringResource);
    }

    private String makeName(final StringResource stringResource) {
        return stringResource.format("fsb.linux.prerequisite.executable.0.required", "lsblk");
    }

    /**
     * lsblk exists prerequisite check
     */
    @Override
    public void check() throws Exception {
        // The check passes only if findExecutable returns normally. Its result is discarded, and
        // any exception it throws is the failure.
        Lsblk.findExecutable();
    }

    /**
     * prerequisite description with localisation applied
     *
     * @return localised prerequisite description
     */
    @Override
    public String description() {
        return this.prerequisiteName;
    }
}
