/*
 * Forwards the file and folder character checks required by both validators' ExclusionHostInfo
 * interfaces to HostInfoService. This lets one component serve as host support for
 * FileListEntryValidator and FolderListEntryValidator. Each method returns the service's answer
 * unchanged.
 */
package com.jalvelio.dto.validation;

import com.jalvelio.host.HostInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the {@link HostInfoService} to the host support interfaces of the file and folder list validators.
 */
@Component
public class HostInfoServiceAdapter
        implements FileListEntryValidator.ExclusionHostInfo, FolderListEntryValidator.ExclusionHostInfo {

    private final HostInfoService service;

    @Autowired
    public HostInfoServiceAdapter(HostInfoService service) {
        this.service = service;
    }

    @Override
    public boolean allCharsInFileExclusionLegal(String exclusion) {
        return service.allCharsInFileExclusionLegal(exclusion);
    }

    @Override
    public boolean allCharsInFolderExclusionLegal(String exclusion) {
        return service.allCharsInFolderExclusionLegal(exclusion);
    }
}
