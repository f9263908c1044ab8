/*
 * Represents one shadow copy, identified by its volume name and snapshot id, and reads its
 * properties lazily through the backup components. `getProperties` first asks the coordinator for
 * the snapshot's properties. If the device object is empty, it enumerates all snapshots to find
 * one with the same id and a device object. The result is cached and owned by this object until
 * `close`. The redirection function and `toString` both go through this cached lookup.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.talrotro.volsnap.MountPointRedirectionFunction;
import com.sun.jna.platform.win32.W32Errors;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32VssSnapshot implements VssSnapshot {
	private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssSnapshot.class);
	
	private final StringResource strRes;
	private final VssBackupComponents backup;
	private final String volumeName;
	private final UUID id;
	/**
	 * Used only by the query fallback. The public constructor passes `VssSnapshotProperties::new`.
	 */
	private final Function<VssObjectPropertiesHolder, VssSnapshotProperties> snapshotPropertiesFactory;

	// Cached properties
	private VssSnapshotProperties properties = null;

	public Win32VssSnapshot(StringResource strRes, VssBackupComponents backup, String volumeName, UUID id) {
		this(strRes, backup, volumeName, id, VssSnapshotProperties::new);
	}

	Win32VssSnapshot(StringResource strRes, VssBackupComponents backup, String volumeName, UUID id, Function<VssObjectPropertiesHolder, VssSnapshotProperties> snapshotPropertiesFactory) {
		this.strRes = strRes;
		this.backup = backup;
		this.volumeName = volumeName;
		this.id = id;
		this.snapshotPropertiesFactory = snapshotPropertiesFactory;
	}

	@Override
	public String getVolumeName() {
		return volumeName;
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public Function<TreePath, TreePath> getRedirectionFunction(final TreePath mountPath) {
		return new MountPointRedirectionFunction(
			mountPath, Suppliers.memoize(() -> mountPath.empty().append(getProperties().getSnapshotDeviceObject())));
	}

	boolean hasDeviceObject() {
		String deviceObject = getProperties().getSnapshotDeviceObject();
		// Unlike `getProperties`, this check also treats a whitespace-only device object as
		// missing.
		return deviceObject != null && !deviceObject.trim().isEmpty();
	}

	public VssSnapshotProperties getProperties() {
		if (properties == null) {
			VssSnapshotProperties coordinatorProperties = getPropertiesFromCoordinator();
			// If the fallback also finds nothing, the coordinator's properties are cached without
			// a device object, and the lookup is not retried until `close`.
			if (Strings.isNullOrEmpty(coordinatorProperties.getSnapshotDeviceObject())) {
				LOGGER.warn(strRes.format("vss.snapshot.properties.empty.0", volumeName));
				Optional<VssSnapshotProperties> resolvedProperties = queryPropertiesOrEmpty();
				if (resolvedProperties.isPresent()) {
					// The coordinator result is closed before being replaced so its native object
					// is released.
					coordinatorProperties.close();
					coordinatorProperties = resolvedProperties.get();
					LOGGER.info(strRes.format(
						"vss.snapshot.properties.resolved.by.query.0.1", volumeName, coordinatorProperties.getSnapshotDeviceObject()));
				}
			}
			properties = coordinatorProperties;
		}

		return properties;
	}
	
	private VssSnapshotProperties getPropertiesFromCoordinator() {
		AtomicReference<VssSnapshotProperties> pProperties = new AtomicReference<>();
		// The properties object is returned through the `AtomicReference` out-parameter.
		int hr = this.backup.getSnapshotProperties(this.id, pProperties);
		if (W32Errors.FAILED(hr)) {
			throw VssErrors.resolveVSS(
				strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.getsnapshotproperties"), volumeName), hr);
		}
		return pProperties.get();
	}

	private Optional<VssSnapshotProperties> queryPropertiesOrEmpty() {
		try {
			return queryProperties();
		} catch (RuntimeException ex) {
			LOGGER.warn(strRes.getString("vssbackupcomponents.querysnapshots"), ex);
			return Optional.empty();
		}
	}

	private Optional<VssSnapshotProperties> queryProperties() {
		AtomicReference<VssEnumObject> pEnum = new AtomicReference<>();
		int hr = this.backup.query(VssObjectType.VSS_OBJECT_SNAPSHOT, pEnum);
		if (W32Errors.FAILED(hr)) {
			throw VssErrors.resolveVSS(
				strRes, strRes.getString("vssbackupcomponents.querysnapshots"), hr);
		}
		try (VssEnumObject enumObject = pEnum.get()) {
			while (enumObject.hasNext()) {
				VssObjectPropertiesHolder propertiesHolder = (VssObjectPropertiesHolder) enumObject.next();
				VssSnapshotProperties properties = null;
				try {
					if (propertiesHolder.getObjectType() != VssObjectType.VSS_OBJECT_SNAPSHOT) {
						// `continue` still runs the `finally` block, which closes the holder
						// because `properties` is still null.
						continue;
					}
					properties = snapshotPropertiesFactory.apply(propertiesHolder);
					// A match needs both the same snapshot id and a non-empty device object;
					// entries with the same id but no device object are closed and skipped.
					if (id.equals(properties.getSnapshotId())
						&& !Strings.isNullOrEmpty(properties.getSnapshotDeviceObject())
					) {
						// The returned properties keep ownership of the holder
						VssSnapshotProperties resultProperties = properties;
						// Clearing both locals stops the `finally` block from closing the object
						// being returned.
						properties = null;
						propertiesHolder = null;
						return Optional.of(resultProperties);
					}
				} finally {
					// Only the properties are closed when they exist, because they own the holder;
					// the holder is closed directly only when no properties were built.
					if (properties != null) {
						properties.close();
					} else if (propertiesHolder != null) {
						propertiesHolder.close();
					}
				}
			}
		}
		return Optional.empty();
	}

	@Override
	public void close() {
		// After this, the next `getProperties` call fetches the properties again.
		if (properties != null) {
			properties.close();
			properties = null;
		}
	}
	
	@Override
	public String toString() {
		// Calling this triggers the properties lookup, so it can throw if the coordinator call
		// fails.
		return getProperties().toString();
	}
}
