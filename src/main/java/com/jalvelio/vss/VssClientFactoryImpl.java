/*
 * Creates clients from a shadow copy service, passing it the string resources given at
 * construction on each create call.
 */
package com.jalvelio.vss;

import com.jalvelio.common.StringResource;

public class VssClientFactoryImpl implements VssClientFactory {
    private final StringResource strRes;
    private final VolumeShadowCopyService volumeShadowCopyService;

    public VssClientFactoryImpl(StringResource strRes, VolumeShadowCopyService volumeShadowCopyService) {
        this.strRes = strRes;
        this.volumeShadowCopyService = volumeShadowCopyService;
    }

    public VssClient create() {
        return volumeShadowCopyService.createClient(strRes);
    }
}
