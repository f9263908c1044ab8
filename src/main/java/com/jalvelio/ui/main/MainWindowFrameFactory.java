package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;

import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Builds the main window frame with its title, icon and the placement saved in the UI settings.
 * The frame is not shown here.
 */
class MainWindowFrameFactory {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiAppSettings uiSettings;

    MainWindowFrameFactory(StringResource strRes, UiImages uiImages, UiAppSettings uiSettings) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiSettings = uiSettings;
    }

    MainWindowHolder create(UiBrand brand) {
        JFrame frame = new JFrame(WindowTitleFactory.getWindowTitle(strRes, brand));
        // Closing is handled by the window listener, which posts an ExitEvent.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        Image icon = uiImages.getImage(UiImage.ICON);
        if (icon != null) {
            frame.setIconImage(icon);
        }
        Rectangle placement = uiSettings.getPlacement();
        // Fresh settings have an empty placement: the window then gets a default size, centred.
        if (placement.isEmpty()) {
            frame.setSize(1024, 700);
            frame.setLocationRelativeTo(null);
        } else {
            frame.setBounds(placement);
            frame.setExtendedState(uiSettings.getExtendedState());
        }
        return new MainWindowHolder(frame);
    }
}
