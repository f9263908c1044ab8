package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssBackupType;
import com.jalvelio.vss.VssComponentType;
import com.jalvelio.vss.VssFileRestoreStatus;
import com.jalvelio.vss.VssRestoreType;
import com.jalvelio.vss.VssWriterId;
import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.W32Errors;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thin wrapper over a native COM backup-components handle. Methods return the raw HRESULT instead
 * of throwing. Only the argument checks throw, and they do so before any native call. Out-values
 * come back through one-element arrays or 16-byte buffers and are copied into the caller's atomic
 * holders.
 */
class VssBackupComponents {

    private final StringResource strRes;
    private final Win32Services win32;
    private final long handle;

    public VssBackupComponents(StringResource strRes, Win32Services win32, long handle) {
        this.strRes = strRes;
        this.win32 = win32;
        this.handle = handle;
    }

    /**
     * Exposes the raw handle. This class never clears it, so the same value is returned even after
     * release().
     */
    long getHandle() {
        return this.handle;
    }

    /**
     * The first function that must be call by the requestor for a backup operation.
     *
     * @return An HRESULT.
     */
    public int initializeForBackup() {
        return InitializeForBackup(this.handle);
    }

    /**
     * The first function that must be called by the requestor for a restore operation.
     *
     * @param xml a string that must be the result of {@link VssBackupComponents#saveAsXML}
     * @return an HRESULT
     */
    public int initializeForRestore(String xml) {
        // The XML is converted to a BSTR for the call and released straight after, whatever the
        // HRESULT. The native side must not keep the pointer past the call.
        long bstrXml = this.win32.stringToBstr(xml);
        int hr = InitializeForRestore(this.handle, bstrXml);
        this.win32.releaseBstr(bstrXml);
        return hr;
    }

    /**
     * Begin the first phase of a two-phase commit for a backup of selected writer components.
     *
     * @param async A non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int prepareForBackup(AtomicReference<VssAsync> async) {
        // The VssAsync is built only on success, so on failure the caller's holder keeps its
        // previous value. The caller then owns the VssAsync and closes it to release its COM
        // reference.
        long[] param = new long[1];
        int hr = PrepareForBackup(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Begin the first phase of a two-phase commit for a pre-Restore operation.
     *
     * @param async a non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int preRestore(AtomicReference<VssAsync> async) {
        // Same rule as prepareForBackup: async is set only when the HRESULT succeeds.
        long[] param = new long[1];
        int hr = PreRestore(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Begin the first phase of a two-phase commit for a post-restore operation.
     *
     * @param async A non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int postRestore(AtomicReference<VssAsync> async) {
        // Same rule as prepareForBackup: async is set only when the HRESULT succeeds.
        long[] param = new long[1];
        int hr = PostRestore(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Returns the number of writers in the writers metadata document.
     *
     * @param countOut A non-null destination for a count.
     * @return an HRESULT.
     */
    public int getWriterComponentsCount(AtomicInteger countOut) {
        // countOut is set even when the call fails. The buffer starts at 0, so a failure that
        // writes nothing yields 0.
        int[] param = new int[1];
        int hr = GetWriterComponentsCount(this.handle, param);
        countOut.set(param[0]);
        return hr;
    }

    /**
     * Return the writer metadata for a specified writer component.
     *
     * @param iWriter The zero-based index of the writer component to retrieve.
     * @param componentsOut A non-null destination for a handle to an IVssWriterComponents interface, which can be set to a null pointer.
     * @return An HRESULT.
     */
    public int getWriterComponents(int iWriter, AtomicLong componentsOut) {
        // The raw handle is stored whatever the HRESULT. It is not wrapped or released by this
        // class.
        long[] param = new long[1];
        int hr = GetWriterComponents(this.handle, iWriter, param);
        componentsOut.set(param[0]);
        return hr;
    }

    /**
     * Add a component to the components selected for backup document.
     *
     * @param writerId The ID of the writer.
     * @param instanceId they instance ID. If this value is set to GUID_NULL, the first instance of the writer that has knowledge of the component will be targeted.
     * @param componentType The type of component to add to the components selected for backup document.
     * @param logicalPath The logical path of the component to be added.
     * @param componentName The name of the component to add to the components selected for backup document.
     * @return An HRESULT.
     */
    public int addComponent(UUID writerId, UUID instanceId, VssComponentType componentType, String logicalPath, String componentName) {
        // All checks run before the native call, so a rejected argument sends nothing. logicalPath
        // is not checked and is passed through as given.
        Preconditions.checkNotNull(writerId, "writerClassId");
        Preconditions.checkNotNull(instanceId, "instanceId");
        Preconditions.checkNotNull(componentType, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        // An undefined type raises IllegalStateException from checkState, not
        // IllegalArgumentException.
        Preconditions.checkState(componentType != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        return AddComponent(this.handle, VssUtils.toBytes(writerId), VssUtils.toBytes(instanceId), componentType.getCode(), logicalPath, componentName);
    }

    /**
     * Specify all writers that are available for the backup to the {@link VssBackupComponents} object of the requestor.
     *
     * @param writerClassIds An array of writer class IDs to specify to the {@link VssBackupComponents} object of the requestor.
     * @return An HRESULT.
     */
    public int enableWriterClasses(UUID[] writerClassIds) {
        // The ids travel as one byte array plus the number of ids, not the byte length. An empty
        // array passes a count of 0.
        return EnableWriterClasses(this.handle, VssUtils.toBytes(writerClassIds), writerClassIds.length);
    }

    /**
     * Remove the specified writer components from the components selected for backup document.
     *
     * @param writerClassIds An array of writer class IDs to remove from the {@link VssBackupComponents} object of the requestor.
     * @return An HRESULT.
     */
    public int disableWriterClasses(UUID[] writerClassIds) {
        return DisableWriterClasses(this.handle, VssUtils.toBytes(writerClassIds), writerClassIds.length);
    }

    /**
     * Remove the specified instance of a writer component from the components selected for backup document.
     *
     * @param writerInstanceIds An array of writer instance IDs to remove from the backup document.
     * @return An HRESULT.
     */
    public int disableWriterInstances(UUID[] writerInstanceIds) {
        return DisableWriterInstances(this.handle, VssUtils.toBytes(writerInstanceIds), writerInstanceIds.length);
    }

    /**
     * Specify to a requestor what type of backup operation will be performed.
     *
     * @param selectComponents Set to {@code true} if the requestor has added components individually to the components selected for backup document. Set to {@code false} if writers should back up all of their components.
     * @param backupBootableSystemState Set to {@code true} to back up the bootable system state, or set to {@code false} to indicated that the bootable system state will not be backed up.
     * @param backupType The type of backup that will be performed.
     * @param partialFileSupport Set to {@code true} to exclude a range of files from the backup operation. Set to {@code false} to back up all files.
     * @return An HRESULT.
     */
    public int setBackupState(boolean selectComponents, boolean backupBootableSystemState, VssBackupType backupType, boolean partialFileSupport) {
        // backupType has no null check. A null value fails in getCode() before the native call.
        return SetBackupState(this.handle, selectComponents, backupBootableSystemState, backupType.getCode(), partialFileSupport);
    }

    /**
     * Begin the first phase of a two-phase commit for gathering all of the writer metadata.
     *
     * @param async A non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int gatherWriterMetadata(AtomicReference<VssAsync> async) {
        // Same rule as prepareForBackup: async is set only when the HRESULT succeeds.
        long[] param = new long[1];
        int hr = GatherWriterMetadata(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Return the number of writer metadata documents.
     *
     * @param count A non-null destination for the number of writers.
     * @return An HRESULT.
     */
    public int getWriterMetadataCount(AtomicInteger count) {
        int[] pWriterCount = new int[1];
        int hr = GetWriterMetadataCount(this.handle, pWriterCount);
        count.set(pWriterCount[0]);
        return hr;
    }

    /**
     * Return the writer metadata for a specified writer.
     *
     * @param iWriter The zero-based index of the writer component document to retrieve.
     * @param writerInstanceId A non-null destination for the writer instance ID.
     * @param metadata A non-null destination for a handle to an IVssWriterMetadata interface, which can be set to a null pointer.
     * @return An HRESULT.
     */
    public int getWriterMetadata(int iWriter, AtomicReference<UUID> writerInstanceId, AtomicLong metadata) {
        // This 16-byte buffer receives the instance GUID. Both holders are set whatever the
        // HRESULT, so check it before using them.
        byte[] pWriterInstanceID = new byte[16];
        long[] param = new long[1];
        int hr = GetWriterMetadata(this.handle, iWriter, pWriterInstanceID, param);
        writerInstanceId.set(VssUtils.toUUID(pWriterInstanceID));
        metadata.set(param[0]);
        return hr;
    }

    /**
     * Begin the first phase of a two-phase commit for gathering the writer status documents from each writer on a specified host.
     *
     * @param async A non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int gatherWriterStatus(AtomicReference<VssAsync> async) {
        // Same rule as prepareForBackup: async is set only when the HRESULT succeeds.
        long[] param = new long[1];
        int hr = GatherWriterStatus(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Return the number of writer status documents for each writer on the host.
     *
     * @param count A non-null destination for a count.
     * @return An HRESULT.
     */
    public int getWriterStatusCount(AtomicInteger count) {
        int[] pWriterCount = new int[1];
        int hr = GetWriterStatusCount(this.handle, pWriterCount);
        count.set(pWriterCount[0]);
        return hr;
    }

    /**
     * Return the status of a specified writer.
     *
     * @param index The zero-based index of the writer status document to retrieve.
     * @param writerStatus A non-null destination for the writer status, set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int getWriterStatus(int index, AtomicReference<VssWriterStatus> writerStatus) {
        byte[] pClassID = new byte[16];
        byte[] pInstanceID = new byte[16];
        // Receives a BSTR pointer and starts at 0.
        long[] pWriterName = new long[1];
        int[] pWriterState = new int[1];
        int[] pWriterError = new int[1];
        int hr = GetWriterStatus(this.handle, index, pClassID, pInstanceID, pWriterName, pWriterState, pWriterError);

        if (W32Errors.SUCCEEDED(hr)) {
            VssWriterId writerId = new VssWriterId(VssUtils.toUUID(pClassID), VssUtils.toUUID(pInstanceID));
            // The name is copied into a Java String before the BSTR is released below.
            VssWriterStatus status = new VssWriterStatus(writerId, this.win32.bstrToString(pWriterName[0]), VssWriterState.fromCode(pWriterState[0]), pWriterError[0]);
            writerStatus.set(status);
        }
        // Released on both paths, including failure. If the native call wrote nothing, the value
        // is still the initial 0.
        this.win32.releaseBstr(pWriterName[0]);

        return hr;
    }

    /**
     * Specify the context for a backup or restore session.
     *
     * @param context The context of the backup or restore session. This value indicates whether shadow copies should be persistent across program termination, retained upon exposure, and also indicates the type of volume shadow copy that should be created.
     * @return An HRESULT.
     */
    public int setContext(VssSnapshotContext context) {
        // No null check. A null context fails in getCode().
        return SetContext(this.handle, context.getCode());
    }

    /**
     * Send backup options for a component to be saved on the host computer so that they can be included in the metadata document on a later restore operation.
     *
     * @param writerId The ID of the writer for the component.
     * @param type The type of component for which backup options are set.
     * @param logicalPath The logical path of the component on which options are set.
     * @param componentName The name of the component on which options are set.
     * @param backupOptions The backup options.
     * @return An HRESULT.
     */
    public int setBackupOptions(UUID writerId, VssComponentType type, String logicalPath, String componentName, String backupOptions) {
        Preconditions.checkNotNull(writerId, "writerClassId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        // Only the identifying arguments are checked. logicalPath and backupOptions pass through
        // as given, null included.
        return SetBackupOptions(this.handle, VssUtils.toBytes(writerId), type.getCode(), logicalPath, componentName, backupOptions);
    }

    /**
     * Send restore options for a component to be saved on the host computer so that they can be included in the metadata document on a later restore operation.
     *
     * @param writerId The ID of the writer for the component.
     * @param type The type of component for which restore options are set.
     * @param logicalPath The logical path of the component on which options are set.
     * @param componentName The name of the component on which options are set.
     * @param restoreOptions The restore options.
     * @return An HRESULT.
     */
    public int setRestoreOptions(UUID writerId, VssComponentType type, String logicalPath, String componentName, String restoreOptions) {
        Preconditions.checkNotNull(writerId, "writerClassId");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        return SetRestoreOptions(this.handle, VssUtils.toBytes(writerId), type.getCode(), logicalPath, componentName, restoreOptions);
    }

    /**
     * Specify whether only a subset of files associated with the specified component were restored or none of the files.
     *
     * @param writerId The ID of the writer for the component for which the restore status is indicated.
     * @param type The type of component for which the restore status is indicated.
     * @param logicalPath The logical path of the component.
     * @param componentName The name of the component.
     * @param fileRestoreStatus The file restore status for the component.
     * @return An HRESULT.
     */
    public int setFileRestoreStatus(UUID writerId, VssComponentType type, String logicalPath, String componentName, VssFileRestoreStatus fileRestoreStatus) {
        Preconditions.checkNotNull(writerId, "writerClassId");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkNotNull(fileRestoreStatus, "status");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        // Both the component type and the file restore status must be defined values.
        Preconditions.checkState(fileRestoreStatus != VssFileRestoreStatus.VSS_RS_UNDEFINED, "file status may not be undefined");
        return SetFileRestoreStatus(this.handle, VssUtils.toBytes(writerId), type.getCode(), logicalPath, componentName, fileRestoreStatus.getCode());
    }

    /**
     * Specify the type of restore being performed.
     *
     * @param restoreType The type of restore being performed.
     * @return An HRESULT.
     */
    public int setRestoreState(VssRestoreType restoreType) {
        Preconditions.checkNotNull(restoreType, "type");
        // The null check comes first, so a null value fails with a named message rather than
        // inside getCode().
        Preconditions.checkState(restoreType != VssRestoreType.VSS_RTYPE_UNDEFINED, "restore type may not be undefined");
        return SetRestoreState(this.handle, restoreType.getCode());
    }

    /**
     * Mark the specified component for restore.
     *
     * @param writerId The ID of the writer for the component to mark for restore.
     * @param type The type of component to mark for restore.
     * @param logicalPath The logical path of the component to mark for restore.
     * @param componentName The name of the component to mark for restore.
     * @param selectedForRestore Set to {@code true} to mark the component for restore, or set to {@code false} to not mark the component.
     * @return An HRESULT.
     */
    public int setSelectedForRestore(UUID writerId, VssComponentType type, String logicalPath, String componentName, boolean selectedForRestore) {
        Preconditions.checkNotNull(writerId, "writerClassId");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        return SetSelectedForRestore(this.handle, VssUtils.toBytes(writerId), type.getCode(), logicalPath, componentName, selectedForRestore);
    }

    /**
     * Specify whether a previous call to {@link VssBackupComponents#prepareForBackup} was successful.
     *
     * @param writerId The ID of the writer for the component.
     * @param instanceId The ID of the instance of the writer for the component.
     * @param type The type of component to specify.
     * @param logicalPath The logical path of the component.
     * @param componentName The name of the component.
     * @param succeeded Set to {@code true} if {@link VssBackupComponents#prepareForBackup} was successful for the component or set to {@code false} if an error occurred.
     * @return An HRESULT.
     */
    public int setBackupSucceeded(UUID writerId, UUID instanceId, VssComponentType type, String logicalPath, String componentName, boolean succeeded) {
        Preconditions.checkNotNull(writerId, "writerClassId");
        // instanceId is required here, as it is in addComponent.
        Preconditions.checkNotNull(instanceId, "instanceId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        return SetBackupSucceeded(this.handle, VssUtils.toBytes(writerId), VssUtils.toBytes(instanceId), type.getCode(), logicalPath, componentName, succeeded);
    }

    /**
     * Signal that the backup is complete.
     *
     * @param async A non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int backupComplete(AtomicReference<VssAsync> async) {
        // Same rule as prepareForBackup: async is set only when the HRESULT succeeds.
        long[] param = new long[1];
        int hr = BackupComplete(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Create an empty shadow copy set.
     *
     * @param snapshotSetId A non-null destination for the ID of the created shadow copy set.
     * @return An HRESULT.
     */
    public int startSnapshotSet(AtomicReference<UUID> snapshotSetId) {
        byte[] param = new byte[16];
        // StartSnapshotSet writes the new set's GUID into this buffer. The holder is set whatever
        // the HRESULT.
        int hr = StartSnapshotSet(this.handle, param);
        snapshotSetId.set(VssUtils.toUUID(param));
        return hr;
    }

    /**
     * A volume is considered to be supported if at least one registered volume shadow copy provider is capable of performing a shadow copy for the specified volume.
     *
     * @param volumeName The volume to check for support.
     * @param supported The query result: Set to {@code true} if the volume is supported; set to {@code false}, otherwise.
     * @return An HRESULT.
     */
    public int isVolumeSupported(String volumeName, AtomicBoolean supported) {
        boolean[] param = new boolean[1];
        // A fresh 16-byte buffer that Java never fills or reads back. Only the supported flag is
        // returned, and it is set whatever the HRESULT.
        byte[] providerId = new byte[16];
        int hr = IsVolumeSupported(this.handle, providerId, volumeName, param);
        supported.set(param[0]);
        return hr;
    }

    /**
     * Register a subcomponent to be restored.
     *
     * @param writerId The writer ID of the writer that is the parent of the subcomponent to be added.
     * @param type The component type of the parent of the subcomponent to be added.
     * @param logicalPath The writer-defined logical pathname of the parent of the subcomponent to be added.
     * @param componentName The writer-defined component name of the parent of the subcomponent to be added.
     * @param subComponentLogicalPath The writer-defined logical pathname of the subcomponent to be added.
     * @param subComponentName The writer-defined name of the subcomponent to be added.
     * @param repair Set to {@code false} to indicate that the subcomponent will be restored; set to {@code true} to indicate that the subcomponent will be repaired.
     * @return An HRESULT.
     */
    public int addRestoreSubComponent(UUID writerId, VssComponentType type, String logicalPath, String componentName, String subComponentLogicalPath, String subComponentName, boolean repair) {
        Preconditions.checkNotNull(writerId, "writerClassId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(componentName, "componentName");
        // Unlike addComponent, both subcomponent strings must be non-null. The parent logicalPath
        // is still unchecked.
        Preconditions.checkNotNull(subComponentLogicalPath, "subComponentLogicalPath");
        Preconditions.checkNotNull(subComponentName, "subComponentName");
        Preconditions.checkState(type != VssComponentType.VSS_CT_UNDEFINED, "component type may not be undefined");
        return AddRestoreSubcomponent(this.handle, VssUtils.toBytes(writerId), type.getCode(), logicalPath, componentName, subComponentLogicalPath, subComponentName, repair);
    }

    /**
     * Add a volume to a shadow copy set.
     *
     * @param volume The name of the volume to be added to a shadow copy set.
     * @param providerId The provider to use, or null (GUID_NULL) to let VSS choose the default one.
     * @param snapshotId A non-null destination for the ID of the volume.
     * @return An HRESULT.
     */
    public int addToSnapshotSet(String volume, UUID providerId, AtomicReference<UUID> snapshotId) {
        byte[] param = new byte[16];
        // As in startSnapshotSet, the GUID is copied out whatever the HRESULT.
        int hr = AddToSnapshotSet(this.handle, volume, providerId == null ? new byte[16] : VssUtils.toBytes(providerId), param);
        snapshotId.set(VssUtils.toUUID(param));
        return hr;
    }

    /**
     * Begin the first phase of a two-phase commit for creating a shadow copy.
     *
     * @param async A non-null destination for an asynchronous handle. This parameter will be set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int doSnapshotSet(AtomicReference<VssAsync> async) {
        long[] param = new long[1];
        // Same rule as prepareForBackup: async is set only when the HRESULT succeeds.
        int hr = DoSnapshotSet(this.handle, param);

        if (W32Errors.SUCCEEDED(hr)) {
            async.set(new VssAsync(this.strRes, param[0]));
        }

        return hr;
    }

    /**
     * Return the properties of a specified shadow copy.
     *
     * @param snapshotId The ID of the shadow copy whose properties you want to retrieve.
     * @param properties A non-null destination for the properties of a shadow copy.
     * @return An HRESULT.
     */
    public int getSnapshotProperties(UUID snapshotId, AtomicReference<VssSnapshotProperties> properties) {
        byte[] id = VssUtils.toBytes(snapshotId);
        long[] prop = new long[1];
        int hr = GetSnapshotProperties(this.handle, id, prop);

        // The properties pointer is wrapped only on success. On failure the holder is left
        // unchanged.
        if (W32Errors.SUCCEEDED(hr)) {
            properties.set(new VssSnapshotProperties(prop[0]));
        }

        return hr;
    }

    /**
     * Abort the backup operation.
     *
     * @return An HRESULT.
     */
    public int abortBackup() {
        return AbortBackup(this.handle);
    }

    /**
     * Release the writer metadata associated with the {@link VssBackupComponents} object of the requestor.
     *
     * @return An HRESULT.
     */
    public int freeWriterMetaData() {
        return FreeWriterMetadata(this.handle);
    }

    /**
     * Release the writer status associated with the {@link VssBackupComponents} object of the requestor.
     *
     * @return An HRESULT.
     */
    public int freeWriterStatus() {
        return FreeWriterStatus(this.handle);
    }

    /**
     * Delete one or more shadow copies, depending on the parameters specified.
     *
     * @param sourceObjectId The ID of the object that was used when the shadow copy was created.
     * @param sourceObjectType The type of object that was used when the shadow copy was created.
     * @param forceDelete Specifies whether deletions will be forced. A {@code true} setting signifies that the deletions are forced and a {@code false} setting signifies that the deletions are not forced.
     * @param deletedSnapshots A non-null destination for the number of snapshots deleted in the function call.
     * @param nonDeletedSnapshotID A non-null destination for the ID of a snapshot that could not be deleted.
     * @return An HRESULT
     */
    public int deleteSnapshots(UUID sourceObjectId, VssObjectType sourceObjectType, boolean forceDelete, AtomicInteger deletedSnapshots, AtomicReference<UUID> nonDeletedSnapshotID) {
        byte[] id = VssUtils.toBytes(sourceObjectId);
        int[] pDeletedSnapshots = new int[1];
        byte[] pNonDeletedSnapshotID = new byte[16];

        // sourceObjectType has no null check. Both the deleted count and the non-deleted ID are
        // copied out below, whatever the HRESULT.
        int hr = DeleteSnapshots(this.handle, id, sourceObjectType.getCode(), forceDelete, pDeletedSnapshots, pNonDeletedSnapshotID);

        deletedSnapshots.set(pDeletedSnapshots[0]);
        nonDeletedSnapshotID.set(VssUtils.toUUID(pNonDeletedSnapshotID));
        return hr;
    }

    /**
     * Query the VSS objects (snapshots or providers) of the given type.
     *
     * @param objectType VSS_OBJECT_SNAPSHOT or VSS_OBJECT_PROVIDER.
     * @param enumOut A non-null destination for the enumerator, set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int query(VssObjectType objectType, AtomicReference<VssEnumObject> enumOut) {
        long[] param = new long[1];
        int hr = Query(this.handle, objectType.getCode(), param);
        if (W32Errors.SUCCEEDED(hr)) {
            enumOut.set(new VssEnumObject(param[0]));
        }
        return hr;
    }

    /**
     * Return attributes of the {@link VssBackupComponents} object that represent the current session in BSTR format. To rebuild the object, call this method and pass the result to {@link VssBackupComponents#initializeForRestore}.
     *
     * @param xmlOut A non-null destination for an XML document describing the session, set if this function returns a successful HRESULT.
     * @return An HRESULT.
     */
    public int saveAsXML(AtomicReference<String> xmlOut) {
        long[] xml = new long[1];
        int hr = SaveAsXML(this.handle, xml);

        if (W32Errors.SUCCEEDED(hr)) {
            // Converted before the release below, so the String outlives the BSTR. On failure the
            // holder is left unchanged.
            xmlOut.set(this.win32.bstrToString(xml[0]));
        }
        // Released on both paths. xml[0] is still 0 if the native call wrote nothing.
        this.win32.releaseBstr(xml[0]);
        return hr;
    }

    /**
     * Release the interface.
     *
     * @return An HRESULT.
     */
    public int release() {
        // handle is final and is not cleared, so no method of this object may be called after this
        // one.
        return Release(this.handle);
    }

    /**
     * Every native takes the COM handle first. GUIDs travel as byte arrays, out-values as
     * one-element arrays, and each call returns an HRESULT.
     */
    private static native int AbortBackup(long comHandle);
    private static native int AddComponent(long comHandle, byte[] writerClassId, byte[] instanceId, int componentType, String logicalPath, String componentName);
    private static native int AddRestoreSubcomponent(long comHandle, byte[] writerClassId, int componentType, String logicalPath, String componentName, String subComponentLogicalPath, String subComponentName, boolean repair);
    private static native int AddToSnapshotSet(long comHandle, String volume, byte[] providerId, byte[] snapshotId);
    private static native int BackupComplete(long comHandle, long[] asyncHandle);
    private static native int EnableWriterClasses(long comHandle, byte[] writerClassIds, int count);
    private static native int DisableWriterClasses(long comHandle, byte[] writerClassIds, int count);
    private static native int DisableWriterInstances(long comHandle, byte[] writerInstanceIds, int count);
    private static native int DeleteSnapshots(long comHandle, byte[] sourceObjectId, int sourceObjectType, boolean forceDelete, int[] deletedSnapshots, byte[] nonDeletedSnapshotId);
    private static native int DoSnapshotSet(long comHandle, long[] asyncHandle);
    private static native int FreeWriterMetadata(long comHandle);
    private static native int FreeWriterStatus(long comHandle);
    private static native int GatherWriterMetadata(long comHandle, long[] asyncHandle);
    private static native int GatherWriterStatus(long comHandle, long[] asyncHandle);
    private static native int GetSnapshotProperties(long comHandle, byte[] snapshotId, long[] properties);
    private static native int GetWriterComponents(long comHandle, int index, long[] components);
    private static native int GetWriterComponentsCount(long comHandle, int[] count);
    private static native int GetWriterMetadata(long comHandle, int index, byte[] writerInstanceId, long[] metadata);
    private static native int GetWriterMetadataCount(long comHandle, int[] count);
    private static native int GetWriterStatus(long comHandle, int index, byte[] classId, byte[] instanceId, long[] writerName, int[] writerState, int[] writerError);
    private static native int GetWriterStatusCount(long comHandle, int[] count);
    private static native int InitializeForBackup(long comHandle);
    private static native int InitializeForRestore(long comHandle, long bstrXml);
    private static native int IsVolumeSupported(long comHandle, byte[] providerId, String volumeName, boolean[] supported);
    private static native int Query(long comHandle, int objectType, long[] enumHandle);
    private static native int PrepareForBackup(long comHandle, long[] asyncHandle);
    private static native int PreRestore(long comHandle, long[] asyncHandle);
    private static native int PostRestore(long comHandle, long[] asyncHandle);
    private static native int SaveAsXML(long comHandle, long[] xml);
    private static native int SetBackupState(long comHandle, boolean selectComponents, boolean backupBootableSystemState, int backupType, boolean partialFileSupport);
    private static native int SetBackupOptions(long comHandle, byte[] writerClassId, int componentType, String logicalPath, String componentName, String backupOptions);
    private static native int SetRestoreOptions(long comHandle, byte[] writerClassId, int componentType, String logicalPath, String componentName, String restoreOptions);
    private static native int SetRestoreState(long comHandle, int restoreType);
    private static native int SetFileRestoreStatus(long comHandle, byte[] writerClassId, int componentType, String logicalPath, String componentName, int fileRestoreStatus);
    private static native int SetBackupSucceeded(long comHandle, byte[] writerClassId, byte[] instanceId, int componentType, String logicalPath, String componentName, boolean succeeded);
    private static native int SetContext(long comHandle, int context);
    private static native int SetSelectedForRestore(long comHandle, byte[] writerClassId, int componentType, String logicalPath, String componentName, boolean selectedForRestore);
    private static native int StartSnapshotSet(long comHandle, byte[] snapshotSetId);
    private static native int Release(long comHandle);
}
