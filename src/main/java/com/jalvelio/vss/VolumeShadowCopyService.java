package com.jalvelio.vss;

import com.jalvelio.common.StringResource;

/**
 * Source of VSS clients. isSupported tells whether shadow copies are available.
 */
public interface VolumeShadowCopyService {
    /**
     * The service for when shadow copies are off or unavailable.
     */
    VolumeShadowCopyService DISABLED = new DisabledVolumeShadowCopyService();

    String getName();

    boolean isSupported();

    VssClient createClient(StringResource strRes);

    /**
     * A client whose issues are dropped, for queries outside a job.
     */
    VssClient createIssueIgnoringClient();
}
