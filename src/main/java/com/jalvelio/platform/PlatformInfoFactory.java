/*
 * A named source of PlatformInfoService objects that reports whether it can run.
 */
package com.jalvelio.platform;

import com.jalvelio.common.StringResource;

public interface PlatformInfoFactory {
	
	public String getName();
	public PlatformInfoService getService(StringResource rc);
	
	public boolean canProvideService();
}
