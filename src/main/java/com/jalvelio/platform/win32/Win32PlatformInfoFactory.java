/*
 * Reports itself usable only on Windows under the name "win32", and builds a new
 * Win32PlatformInfoService around the given string resource on each getService call.
 */
package com.jalvelio.platform.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.platform.PlatformInfoFactory;
import com.jalvelio.platform.PlatformInfoService;
import com.sun.jna.Platform;

public class Win32PlatformInfoFactory implements PlatformInfoFactory{

    @Override
    public boolean canProvideService() {
        return Platform.isWindows();
    }

    @Override
    public String getName() {
        return "win32";
    }

    @Override
    public PlatformInfoService getService(final StringResource strRes) {
        return new Win32PlatformInfoService(strRes);
    }
}
