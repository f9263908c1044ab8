/*
 * Decides how a scan reaches a volume mounted at a tree path: through a snapshot redirection,
 * through a plain mount-point redirection to the volume's root path, or with no redirection. It
 * then picks the entry system that serves the mount. Both methods check the same removed and
 * missing volume sets. The optional function built by the first method has the type the second
 * method takes and hands to the storage system.
 */
package com.jalvelio.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.EmptyTreeEntrySystem;
import com.jalvelio.disk.MissingMountPointTreeEntrySystem;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.SpecialVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Volume;
import com.google.common.base.Function;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VssUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(VssUtils.class);

	public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
		final VssBackupSet vssBackupSet,
		final Volume volume,
		final TreePath mount,
		final StringResource strRes,
		final Set<Volume> removedVolumes,
		final Set<Volume> missingVolumes
	) {
		// Removed or missing volumes get no redirection; getVolumeTreeEntrySystem gives them their
		// own entry systems instead.
		if (
			removedVolumes.contains(volume)
			||
			missingVolumes.contains(volume)
		) {
			return Optional.empty();
		}

		// Network and special volumes are logged and left without any redirection.
		if (volume instanceof NetworkVolume) {
			LOGGER.debug(strRes.getString("snapshot.not.supported.for.network.share.0"), mount.getFullPath(Joiner.on(File.separatorChar)));
			return Optional.empty();
		}
		if (volume instanceof SpecialVolume) {
			LOGGER.debug(strRes.getString("snapshot.not.supported.for.special.volumes.0"), mount.getFullPath(Joiner.on(File.separatorChar)));
			return Optional.empty();
		}

		// Stays empty if looking up the volume name throws, so the caller then gets no
		// redirection.
		Optional<Function<TreePath, TreePath>> redirection = Optional.empty();

		try {
			// The name looked up for the joined full mount path decides whether snapshots are
			// supported and keys the volume added to the backup set.
			final String guid = vssBackupSet.getVolumeNameForPath(mount.getFullPath(Joiner.on(File.separatorChar)));
			if (vssBackupSet.isVolumeSupported(guid)) {
				// Volume can be snapshotted for processing
				VssSnapshot snapshot = vssBackupSet.addVolume(guid);
				// The snapshot's function for the mount is looked up on every call rather than
				// once here.
				redirection = Optional.of(path -> snapshot.getRedirectionFunction(mount).apply(path));
			} else {
				// Volume cannot be snapshotted
				LOGGER.debug(strRes.getString("snapshot.not.supported.for.path.0"), mount.getFullPath(Joiner.on(File.separatorChar)));

				// Adds a redirection to support mount points that are not supported by the snapshot set.
				redirection = Optional.of(
					new MountPointRedirectionFunction(
						mount,
						volume::getRootPath
					)
				);
			}
		} catch (FileNotFoundException ex) {
			// A missing path is logged at debug, while other IO failures are logged at warn.
			LOGGER.debug(strRes.getString("could.not.determine.volume.name.for.missing.path.0"), mount.getFullPath(Joiner.on(File.separatorChar)), ex);
		} catch (IOException e) {
			LOGGER.warn(strRes.getString("could.not.determine.volume.name.for.path.0"), mount.getFullPath(Joiner.on(File.separatorChar)), e);
		}

		return redirection;
	}

	public TreeEntrySystem getVolumeTreeEntrySystem(
		StorageSystem storageSystem,
		Volume volume,
		TreePath mount,
		Optional<Function<TreePath, TreePath>> redirectionFunction,
		StringResource strRes,
		Set<Volume> removedVolumes,
		Set<Volume> missingVolumes
	) {
		// Removed is checked before missing, so a volume in both sets gets an empty entry system.
		if (removedVolumes.contains(volume)) {
			LOGGER.debug(strRes.getString("mount.point.will.be.removed.0"), mount.getFullPath(Joiner.on(File.separatorChar)));
			return new EmptyTreeEntrySystem();
		}
		if (missingVolumes.contains(volume)) {
			LOGGER.debug(strRes.getString("mount.point.will.be.missing.0"), mount.getFullPath(Joiner.on(File.separatorChar)));
			return new MissingMountPointTreeEntrySystem(strRes);
		}

		// Otherwise the storage system builds the entry system, receiving the optional redirection
		// unchanged.
		return storageSystem.getVolumeEntrySystem(volume, mount, redirectionFunction);
	}

}
