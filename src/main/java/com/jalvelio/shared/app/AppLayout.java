package com.jalvelio.shared.app;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the installed application lies: the install folder is the working directory the program
 * was started in, and the service jar is the jar this class was loaded from.
 */
public final class AppLayout {

    private AppLayout() {
    }

    public static String getInstallPath() {
        return System.getProperty("user.dir");
    }

    public static String getServiceJarPath() {
        try {
            return new File(AppLayout.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("service jar location unreadable", ex);
        }
    }
}
