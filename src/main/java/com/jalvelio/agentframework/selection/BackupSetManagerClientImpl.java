/*
 * Implements the backup set manager contract by passing work to one SelectionTreeI, given at
 * construction, that holds the data. Most calls are forwarded unchanged, and the delegate's result
 * or exception goes straight back to the caller. Two methods add behaviour. getActiveBackupSet
 * retries with a null id when the active lookup fails. isEmpty turns a runtime failure into false.
 * The class keeps no state of its own beyond the delegate reference.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.schedule.Schedule;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Manages the backup sets by delegating to the selection service.
 */
public class BackupSetManagerClientImpl implements BackupSetManagerI {
    /**
     * Set once in the constructor and never null after it, which is why the forwarding methods
     * call it with no checks.
     */
    private final SelectionTreeI serviceImpl;

    /**
     * Fails fast with IllegalArgumentException on a null service, so no later call can reach a
     * null delegate.
     */
    public BackupSetManagerClientImpl(SelectionTreeI service) {
        if (service == null) {
            throw new IllegalArgumentException("service argument is required");
        }
        this.serviceImpl = service;
    }

    @Override
    public int loadBackupSets() throws IOException{
        return serviceImpl.loadBackupSets();
    }

    @Override
    public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception {
        return serviceImpl.createBackupSet(name, guid, schedule);
    }

    @Override
    public void deleteBackupSet(BackupSetId backupSet) throws Exception {
        serviceImpl.deleteBackupSet(backupSet);
    }

    @Override
    public BackupSetId getActiveBackupSetID() {
        return serviceImpl.getActiveBackupSetID();
    }

    @Override
    public BackupSetI getBackupSetI(BackupSetId set) throws Exception {
        return serviceImpl.getBackupSetI(set);
    }

    @Override
    public BackupSetI getActiveBackupSet() throws Exception {
        BackupSetId active = getActiveBackupSetID();
        try {
            // If the lookup by the active id throws any exception, the error is logged and the
            // lookup is repeated with a null id. An exception from that second call is not caught
            // and reaches the caller.
            return serviceImpl.getBackupSetI(active);
        } catch (Exception e) {
            // didn't find the active one so fall back to default
            Logger.getLogger(BackupSetManagerClientImpl.class).error("Could not get active backup set", e);
            return serviceImpl.getBackupSetI(null);
        }
    }

    @Override
    public boolean isEmpty(BackupSetId set) {
        try {
            // Only RuntimeException is caught, since the delegate's isEmpty declares no checked
            // exceptions. A failed check is logged and reported as false, so callers treat a set
            // that cannot be checked as non-empty.
            return serviceImpl.isEmpty(set);
        } catch (RuntimeException e) {
            Logger.getLogger(BackupSetManagerClientImpl.class).error(e);
            return false;
        }
    }

    @Override
    public Schedule getSchedule(BackupSetId backupSet) throws Exception {
        return serviceImpl.getSchedule(backupSet);
    }

    @Override
    public boolean hasMultipleBackupSets() {
        return serviceImpl.hasMultipleBackupSets();
    }

    @Override
    public BackupSetList listBackupSets() {
        return serviceImpl.listBackupSets();
    }

    @Override
    public void renameBackupSet(BackupSetId backupSet, String newName) throws Exception {
        serviceImpl.renameBackupSet(backupSet, newName);
    }

    @Override
    public void setActiveBackupSet(BackupSetId backupSet) throws Exception {
        serviceImpl.setActiveBackupSet(backupSet);

    }

    @Override
    public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
        serviceImpl.setSchedule(backupSet, schedule);
    }

    @Override
    public void exportBackupsetSelection(File file) throws Exception {
        // This overload takes a File and declares Exception. The next one takes a report file name
        // and declares none. Both forward unchanged.
        serviceImpl.exportBackupsetSelection(file);
    }

    @Override
    public void exportBackupSetSelection(String reportFilename) {
        serviceImpl.exportBackupSetSelection(reportFilename);
    }

    @Override
    public Optional<Date> getLastBackupTime(BackupSetId backupSetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() { throw new UnsupportedOperationException(); }

    @Override
    public void setLastBackupAttempt(BackupSetId id, Date date) { throw new UnsupportedOperationException(); }

    @Override
    public Optional<Date> getLastBackupAttempt(BackupSetId id) { throw new UnsupportedOperationException(); }

    @Override
    public void setLastBackupTime(BackupSetId backupSetId, Date time) {
        throw new UnsupportedOperationException();
    }
}
