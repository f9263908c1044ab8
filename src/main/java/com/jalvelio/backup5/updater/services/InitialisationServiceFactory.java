/*
 * Picks the InitialisationService for the detected operating system and caches it in a static
 * field, so later calls return the same instance. Only the Linux variant receives the logger.
 */
package com.jalvelio.backup5.updater.services;

import com.jalvelio.backup5.updater.linux.LinuxInitialisationService;
import com.jalvelio.backup5.updater.osx.OsxInitialisationService;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.win.WindowsInitialisationService;

public class InitialisationServiceFactory
{
    private static InitialisationService service;

    public static InitialisationService get(final Logger logger)
    {
        // Once the service is cached, the logger passed to later calls is not used.
        if (null == service)
        {
            final Os os = Os.detect();
            switch (os)
            {
                case LINUX:
                    service = new LinuxInitialisationService((logger));
                    break;
                case MAC:
                    service = new OsxInitialisationService();
                    break;
                case WINDOWS:
                    service = new WindowsInitialisationService();
                    break;
                // Any other OS throws here and leaves the cache empty, so the next call detects
                // the OS again.
                default:
                    throw new UnsupportedOperationException(
                            "No InitialisationService for " + os);
            }
        }

        return service;
    }
}
