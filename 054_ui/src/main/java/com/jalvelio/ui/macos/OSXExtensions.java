package com.jalvelio.ui.macos;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;

public class OSXExtensions {

    /**
     * Set up system properties in the running VM to initialize the main display window
     *
     * @param brand brand
     */
    public static void initPlatform(UiImages images, UiBrand brand) {
        // Called early in startup, before the look and feel is set or any window exists, so these
        // properties are in place when AWT reads them.
        initSystemProperties(brand);
        initDockIcon(images);
    }

    private static void initSystemProperties(UiBrand brand) {
        // Use brand name as about name
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", brand.getBrandName());
        System.setProperty("apple.awt.application.name", brand.getBrandName());

        // Make fonts look right on mac
        System.setProperty("apple.awt.textantialiasing", "true");
    }

    private static void initDockIcon(UiImages images) {
        ApplicationProxy application = ApplicationProxy.getApplication();
        // the proxy is null when the Apple API is not available
        if (application == null) {
            return;
        }
        application
                .setDockIconImage(images.getIcon(UiImage.ICON_PNG).getImage());
    }
}
