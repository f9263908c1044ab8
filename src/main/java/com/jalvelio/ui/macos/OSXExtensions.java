package com.jalvelio.ui.macos;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;

import java.awt.Taskbar;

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
        // The Taskbar API sets the dock icon on Java 9 and later, where the Apple API is closed.
        if (!Taskbar.isTaskbarSupported() || !Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            return;
        }
        Taskbar.getTaskbar()
                .setIconImage(images.getIcon(UiImage.ICON_PNG).getImage());
    }
}
