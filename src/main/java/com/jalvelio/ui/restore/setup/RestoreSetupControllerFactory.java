package com.jalvelio.ui.restore.setup;

import java.awt.Frame;

/**
 * Makes the controller of a restore setup dialog owned by the given frame.
 */
public interface RestoreSetupControllerFactory {

    RestoreSetupController create(Frame owner);
}
