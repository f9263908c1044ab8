/*
 * Immutable holder of the six restore options. The controller builds one from the view when a
 * restore is queued, and the model builds one from saved settings to prefill the dialog. The model
 * stores the path only when original location is off, so a selected original location keeps the
 * earlier saved path.
 */
package com.jalvelio.ui.restore.setup;

/**
 * Default value holder for restore setup view and model.
 */
class RestoreSetupDefaults
{
    private final String restorePath;
    private final boolean originalLocation;
    private final boolean overwrite;
    private final boolean restoreExtra;
    private final boolean restoreEmpty;
    private final boolean verify;

    RestoreSetupDefaults(boolean overwrite, boolean restoreExtra, boolean restoreEmpty, boolean verify, boolean originalLocation, String restorePath)
    {
        this.overwrite = overwrite;
        this.restoreExtra = restoreExtra;
        this.restoreEmpty = restoreEmpty;
        this.verify = verify;
        this.originalLocation = originalLocation;
        this.restorePath = restorePath;
    }

    /**
     * Returns the stored restore path; it may be null or empty, and the controller writes it into
     * the view only when the view's path field is empty.
     */
    String getDefaultPath()
    {
        return restorePath;
    }

    boolean isOriginalLocation()
    {
        return originalLocation;
    }

    boolean isOverwrite()
    {
        return overwrite;
    }

    boolean isRestoreExtra()
    {
        return restoreExtra;
    }

    boolean isRestoreEmpty()
    {
        return restoreEmpty;
    }

    boolean isVerify()
    {
        return verify;
    }
}
