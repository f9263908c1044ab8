/*
 * Supplies the minimal platform service, which uses no native code, so it can always provide it.
 */
package com.jalvelio.platform;

import com.jalvelio.common.StringResource;

public class MinimalPlatformInfoFactory implements PlatformInfoFactory {

	@Override
	public String getName() {
		return "minimal";
	}

	@Override
	public PlatformInfoService getService(StringResource rc) {
		// The string resource is not used, and each call builds a new service.
		return new MinimalPlatformInfoService();
	}
	
    @Override
    public boolean canProvideService() {
        // this implementation uses _no_ native code
        return true;
    }

}
