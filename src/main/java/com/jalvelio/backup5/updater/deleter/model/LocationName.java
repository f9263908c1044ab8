/*
 * Base directories a delete-list location can name, resolved in Deleter.getBaseDir.
 */
package com.jalvelio.backup5.updater.deleter.model;

/**
 * Location name.
 */
public enum LocationName
{
    ABSOLUTE, INSTALL, CONFIG, LOG, DATA
}
