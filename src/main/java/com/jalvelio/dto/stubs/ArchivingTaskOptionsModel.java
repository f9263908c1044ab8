/*
 * Mutable set of ten boolean switches for one archiving run, read and written through plain
 * getters and setters. The no-argument constructor delegates to the nine-argument one, which sets
 * every flag except overrideRehydrateUnselected. That flag keeps the Java default false unless
 * setOverrideRehydrateUnselected is called afterwards. No flag is checked against another here, so
 * any mix, such as createNewStubs with dryRun, is stored as given.
 */
package com.jalvelio.dto.stubs;

/**
 * What one archiving (stubbing) run does.
 */
public class ArchivingTaskOptionsModel {
    private boolean dryRun;
    private boolean identifyNewStubs;
    private boolean createNewStubs;
    private boolean rehydrateExistingStubs;
    private boolean rehydrateExistingStubsNotFoundInBackup;
    private boolean rehydrateExistingStubsNotInSelection;
    private boolean rehydrateModifiedStubs;
    private boolean rehydrateMismatchStubs;
    private boolean rehydrationConfirmationEnabled;
    /**
     * Not a constructor argument in either constructor, so it is false on every new instance and
     * changes only through its setter.
     */
    private boolean overrideRehydrateUnselected;

    /** The options of a scheduled run: identify, create and rehydrate, for real. */
    public ArchivingTaskOptionsModel() {
        // Positions map as: dryRun false, identifyNewStubs true, createNewStubs true,
        // rehydrateExistingStubs false, then not-found-in-backup, not-in-selection, modified,
        // mismatch and confirmation all true.
        this(false, true, true, false, true, true, true, true, true);
    }

    /**
     * All nine arguments are booleans taken by position in field declaration order, so swapping
     * two still compiles and silently changes behaviour. overrideRehydrateUnselected is not among
     * them.
     */
    public ArchivingTaskOptionsModel(boolean dryRun, boolean identifyNewStubs, boolean createNewStubs,
                                     boolean rehydrateExistingStubs, boolean rehydrateExistingStubsNotFoundInBackup,
                                     boolean rehydrateExistingStubsNotInSelection, boolean rehydrateModifiedStubs,
                                     boolean rehydrateMismatchStubs, boolean rehydrationConfirmationEnabled) {
        this.dryRun = dryRun;
        this.identifyNewStubs = identifyNewStubs;
        this.createNewStubs = createNewStubs;
        this.rehydrateExistingStubs = rehydrateExistingStubs;
        this.rehydrateExistingStubsNotFoundInBackup = rehydrateExistingStubsNotFoundInBackup;
        this.rehydrateExistingStubsNotInSelection = rehydrateExistingStubsNotInSelection;
        this.rehydrateModifiedStubs = rehydrateModifiedStubs;
        this.rehydrateMismatchStubs = rehydrateMismatchStubs;
        this.rehydrationConfirmationEnabled = rehydrationConfirmationEnabled;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isIdentifyNewStubs() {
        return identifyNewStubs;
    }

    public void setIdentifyNewStubs(boolean identifyNewStubs) {
        this.identifyNewStubs = identifyNewStubs;
    }

    public boolean isCreateNewStubs() {
        return createNewStubs;
    }

    public void setCreateNewStubs(boolean createNewStubs) {
        this.createNewStubs = createNewStubs;
    }

    public boolean isRehydrateExistingStubs() {
        return rehydrateExistingStubs;
    }

    public void setRehydrateExistingStubs(boolean rehydrateExistingStubs) {
        this.rehydrateExistingStubs = rehydrateExistingStubs;
    }

    public boolean isRehydrateExistingStubsNotFoundInBackup() {
        return rehydrateExistingStubsNotFoundInBackup;
    }

    public void setRehydrateExistingStubsNotFoundInBackup(boolean rehydrateExistingStubsNotFoundInBackup) {
        this.rehydrateExistingStubsNotFoundInBackup = rehydrateExistingStubsNotFoundInBackup;
    }

    public boolean isRehydrateExistingStubsNotInSelection() {
        return rehydrateExistingStubsNotInSelection;
    }

    public void setRehydrateExistingStubsNotInSelection(boolean rehydrateExistingStubsNotInSelection) {
        this.rehydrateExistingStubsNotInSelection = rehydrateExistingStubsNotInSelection;
    }

    public boolean isRehydrateModifiedStubs() {
        return rehydrateModifiedStubs;
    }

    public void setRehydrateModifiedStubs(boolean rehydrateModifiedStubs) {
        this.rehydrateModifiedStubs = rehydrateModifiedStubs;
    }

    public boolean isRehydrateMismatchStubs() {
        return rehydrateMismatchStubs;
    }

    public void setRehydrateMismatchStubs(boolean rehydrateMismatchStubs) {
        this.rehydrateMismatchStubs = rehydrateMismatchStubs;
    }

    public boolean isRehydrationConfirmationEnabled() {
        return rehydrationConfirmationEnabled;
    }

    public void setRehydrationConfirmationEnabled(boolean rehydrationConfirmationEnabled) {
        this.rehydrationConfirmationEnabled = rehydrationConfirmationEnabled;
    }

    public boolean isOverrideRehydrateUnselected() {
        return overrideRehydrateUnselected;
    }

    public void setOverrideRehydrateUnselected(boolean overrideRehydrateUnselected) {
        this.overrideRehydrateUnselected = overrideRehydrateUnselected;
    }
}
