/*
 * Applies the file metadata loaded by FsMetaIO to the files that match the given tags, using
 * per-OS applicators: POSIX metadata on Linux and Mac, plus SELinux labelling on Linux only.
 * perform builds the shared variable interpolator, creates whichever applicators the OS supports,
 * wraps them in one FsMetaApplicator and runs it over the loaded metadata. On an OS with neither
 * applicator it returns before loading anything. SELinux security contexts are restored last, and
 * only after the metadata was applied without an exception. Unlike the other steps it does not
 * extend AbstractUpdaterActivity and reports failure through a checked Exception.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.fsmetaapply.Applicator;
import com.jalvelio.backup5.updater.fsmetaapply.FsMetaApplicator;
import com.jalvelio.backup5.updater.fsmetaapply.PosixMetaApplicator;
import com.jalvelio.backup5.updater.fsmetaapply.SeLinuxApplicator;
import com.jalvelio.backup5.updater.linux.selinux.SeLinuxControl;
import com.jalvelio.backup5.updater.linux.selinux.SeLinuxControlImpl;
import com.jalvelio.backup5.updater.linux.selinux.SeLinuxDiscovery;
import com.jalvelio.backup5.updater.linux.selinux.SeLinuxDiscoveryImpl;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.Util;
import com.jalvelio.backup5.updater.util.Which;
import com.talrotro.shared.fsmeta.FsMetaIO;
import com.talrotro.shared.fsmeta.Variables;
import com.talrotro.shared.fsmeta.model.FsMeta;
import com.talrotro.shared.fsmeta.model.Tag;
import com.talrotro.shared.util.StringInterpolator;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Applies the file metadata to each file on the filesystem
 * that matches the tags provided.
 *
 */
public class ApplyFsMetaActivity {
	private final AppLocations appLocations;
	private final Os os;
	private final FileSystemOps fileSystemOps;
	private final Set<Tag> tags;
	private final Logger logger;

	public ApplyFsMetaActivity(AppLocations appLocations, Os os, FileSystemOps fileSystemOps, Set<Tag> tags, Logger logger) {
		this.appLocations = appLocations;
		this.os = os;
		this.fileSystemOps = fileSystemOps;
		this.tags = tags;
		this.logger = logger;
	}

	public void perform() throws Exception {
		// Built from the install locations and the OS, and passed to the POSIX applicator for
		// string interpolation.
		StringInterpolator<Variables> vars = FsMetaApplicator.setupVariables(appLocations, os);

		// One Which instance is shared by both applicators for finding commands on the PATH.
		Which which = new Which();
		PosixMetaApplicator posixMetaApplicator = createPosixMetaApplicator(which, vars);
		SeLinuxApplicator seLinuxApplicator = createSeLinuxApplicator(which);

		List<Applicator> applicators = new ArrayList<>();
		if(posixMetaApplicator != null) {
		    applicators.add(posixMetaApplicator);
        }
        if(seLinuxApplicator != null) {
            applicators.add(seLinuxApplicator);
        }

        // Reached on any OS other than Linux and Mac, where both factories return null.
        if(applicators.isEmpty()) {
        	// Nothing to apply on this OS
			return;
		}

		FsMetaApplicator applicator = new FsMetaApplicator(
			appLocations, fileSystemOps, tags, logger, applicators
		);

		try {
			this.logger.info("Updating file metadata");
			FsMeta meta = FsMetaIO.load();
			applicator.applyFsMeta(meta);
			this.logger.info("File metadata updated");
		} catch (NoSuchFileException ex) {
			throw new Exception("Unable to find fsmeta.xml", ex);
		} catch (Exception ex) {
			throw new Exception("Error applying file metadata", ex);
		}

		// Reached only when applying did not throw, since both catches above rethrow.
		if(seLinuxApplicator != null) {
			seLinuxApplicator.restoreSecurityContexts();
		}
	}

	private PosixMetaApplicator createPosixMetaApplicator(Which which, StringInterpolator<Variables> vars) throws IOException {
		if(this.os == Os.LINUX || this.os == Os.MAC) {
			try {
				return PosixMetaApplicator.createApplicator(
					which, Util::exec, fileSystemOps, logger, vars
				);
			} catch (NoSuchFileException ex) {
				// The exception's message is used as the name of the command that could not be
				// found on the PATH.
				throw new IOException("Unable to apply posix file metadata. Cannot find command " + ex.getMessage() + " in PATH");
			}
		} else {
			return null;
		}
	}

	private SeLinuxApplicator createSeLinuxApplicator(Which which) {
		// SELinux is handled only on Linux, so Mac gets POSIX metadata alone.
		if(this.os != Os.LINUX) {
			return null;
		} else {
			final SeLinuxDiscovery seLinuxDiscovery = new SeLinuxDiscoveryImpl(which);
			final SeLinuxControl seLinuxControl = new SeLinuxControlImpl(
				seLinuxDiscovery, Util::exec, this.fileSystemOps, this.logger
			);
			return new SeLinuxApplicator(seLinuxControl);
		}
	}


}
