/*
 * Carries a Jackson-mapped result of drive letters, critical drive letters and an installed flag,
 * all marked required in JSON.
 */
package com.jalvelio.wib;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WindowsImageBackupResult
    implements Serializable
{
    private final static long serialVersionUID = 1L;
    
    @JsonProperty(value="driveLetters", required = true)
    protected List<String> driveLetters;
    @JsonProperty(value="installed", required = true)
    protected boolean installed;
    @JsonProperty(value="criticalDriveLetters", required = true)
    protected List<String> criticalDriveLetters;
    
    public List<String> getDriveLetters() {
        // Replaces a null list with an empty mutable list kept in the field, so the returned list
        // is never null and additions persist.
        if(driveLetters == null) {
            driveLetters = new ArrayList<String>();
        }
        return this.driveLetters;
    }
    
    public List<String> getCriticalDriveLetters() {
        // Same lazy creation as getDriveLetters.
        if(criticalDriveLetters == null) {
            criticalDriveLetters = new ArrayList<String>();
        }
        return this.criticalDriveLetters;
    }

    public boolean isInstalled() {
        return installed;
    }
    
    public void setInstalled(boolean value) {
        this.installed = value;
    }
}
