package com.jalvelio.ui.main;

/**
 * The desktop UI's main class: builds the UI against the service and opens the main window.
 */
public final class UiLauncher {

    private UiLauncher() {
    }

    public static void main(String[] args) {
        UiMain.create(args).ifPresent(UiMain::start);
    }
}
