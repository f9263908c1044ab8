package com.jalvelio.vss;

import com.jalvelio.common.StringResource;

/**
 * Source of VSS clients. isSupported tells whether shadow copies are available.
 */
public interface VolumeShadowCopyService {
    String getName();

    boolean isSupported();

    VssClient createClient(StringResource strRes);
}
