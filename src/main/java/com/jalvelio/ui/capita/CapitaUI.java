/*
 * Constants shared by the Capita Swing views. They cover the property names the view controller
 * fires and panels listen for, the colours the panels paint with, and view-state keys.
 */
package com.jalvelio.ui.capita;

import java.awt.Color;

@SuppressWarnings({"WeakerAccess", "PMD.AvoidFinalLocalVariable"})
public class CapitaUI {

    // Used as propertyName in CapitaViewController.firePropertyChange. Senders and listeners match
    // on these strings, so changing one value changes the event for every place that uses the
    // constant.
    static final String PROP_SHOW_SIMS_BACKUP_CONFIG = "showBackupConfig";
    static final String PROP_SHOW_SERVER_CONFIG = "showServerConfig";
    static final String PROP_HIDE_SERVER_CONFIG = "hideServerConfig";
    static final String PROP_SHOW_DATABASE_SELECTION = "showDatabaseSelection";
    static final String PROP_SIMS_BACKUP_CATEGORIES = "simsBackupCategories";
    static final String PROP_SIMS_SHARED_PATH = "simsSharedPath";
    static final String PROP_SIMS_DMS_PATH = "simsDmsPath";
    static final String PROP_SIMS_SHARED_PATH_SELECTED = "simsSharedPathSelected";
    static final String PROP_SIMS_DMS_PATH_SELECTED = "simsDmsPathSelected";
    static final String PROP_REPAINT_LEFT_PANEL = "repaintLeftPanel";
    static final String PROP_SAVE_SIMS_CONFIGURATION = "saveSimsConfiguration";
    static final String PROP_SAVE_SIMS_CONFIG_ERR = "saveSimsConfigurationError";
    static final String PROP_RELOAD = "reload";
    static final String PROP_HAS_LICENCE = "hasLicence";
    static final String PROP_SIMS_ADD_SERVER = "addSimsServer";
    static final String PROP_SIMS_REMOVE_SERVER = "removeSimsServer";

    // colors used in the swing ui
    static final Color COLOR_GREY = new Color(68, 68, 68);
    static final Color COLOR_LIGHT_GREY = new Color(204, 204, 204);
    static final Color COLOR_ERROR = new Color(255, 153, 42);
    static final Color COLOR_GREEN = new Color(134, 165, 54);

    // DISCARD is the property discardChanges fires, going from false to true.
    static final String SHOW_VIEW = "showView";
    static final String HIDE_VIEW = "hideView";
    static final String DISCARD = "discard";


}
