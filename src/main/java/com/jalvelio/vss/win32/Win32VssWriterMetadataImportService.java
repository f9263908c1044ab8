/*
 * Converts a Win32 writer metadata object into a BasicVssWriterMetadata by reading each indexed
 * child, copying it, and closing it. apply walks the writer's components and exclude files, plus
 * its alternate location mappings when a restore method is present. copyComponent does the same
 * for each component's files, database files, log files and dependencies. copyDescriptor and
 * copyDependency turn each leaf into a basic object. The class holds no fields, so nothing is
 * shared between calls.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.basic.BasicVssWriterMetadata;
import com.jalvelio.vss.basic.BasicVssWriterMetadataComponent;
import com.jalvelio.vss.basic.BasicVssWriterMetadataDependency;
import com.jalvelio.vss.basic.BasicVssWriterMetadataFileDescriptor;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.VssWriterMetadataDependency;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.jalvelio.vss.VssWriterMetadataRestoreMethod;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class Win32VssWriterMetadataImportService {
	/**
	 * Each collection is built by reading its count and then fetching indices 0 to count-1; a
	 * count of zero yields an empty list.
	 */
	public BasicVssWriterMetadata apply(final Win32VssWriterMetadata rhs) {
		final int componentCount = rhs.getComponentCount();
		final List<VssWriterMetadataComponent> componentList = Lists.newArrayListWithExpectedSize(componentCount);

		for(int i = 0; i < componentCount; i++) {
			// try-with-resources closes each child handle right after it is copied, so handles do
			// not pile up across the loop, and it still closes when copying throws.
			try (final Win32VssWriterMetadataComponent component = rhs.getComponent(i)) {
				componentList.add(copyComponent(component));
			}
		}

		final int excludeFileCount = rhs.getExcludeFileCount();
		final List<VssWriterMetadataFileDescriptor> excludeFileList = Lists.newArrayListWithExpectedSize(componentCount);

		for (int i = 0; i < excludeFileCount; i++) {
			try (final Win32VssWriterMetadataFileDescriptor excludeFile = rhs.getExcludeFile(i)) {
				excludeFileList.add(copyDescriptor(excludeFile));
			}
		}

		// Alternate location mappings are only read when a restore method exists.
		final Optional<VssWriterMetadataRestoreMethod> restoreMethod = rhs.getRestoreMethod();

		final List<VssWriterMetadataFileDescriptor> alternateLocationMappingList;

		if (restoreMethod.isPresent()) {
			// The mapping count comes from the restore method, but each mapping is fetched through
			// rhs by index; for a count of 2, indices 0 and 1 are read.
			final int alternateLocationMappingCount = restoreMethod.get().getAlternateMappingCount();
			alternateLocationMappingList = Lists.newArrayListWithExpectedSize(alternateLocationMappingCount);

			for (int i = 0; i < alternateLocationMappingCount; i++) {
				try (final Win32VssWriterMetadataFileDescriptor alternateLocationMapping = rhs.getAlternateLocationMapping(i)) {
					alternateLocationMappingList.add(copyDescriptor(alternateLocationMapping));
				}
			}
		} else {
			// Without a restore method, the result gets an immutable empty list rather than null.
			alternateLocationMappingList = Collections.emptyList();
		}

		// The writer's XML form is kept alongside the copied fields.
		final String xml = rhs.saveAsXML();

		return new BasicVssWriterMetadata(rhs.getName(), rhs.getClassId(), rhs.getInstanceId(),
				rhs.getBackupSchema(), restoreMethod, componentList, excludeFileList, alternateLocationMappingList, xml);
	}

	/**
	 * Builds four lists in the same way as apply, with descriptor children copied by
	 * copyDescriptor and dependencies by copyDependency.
	 */
	private VssWriterMetadataComponent copyComponent(final Win32VssWriterMetadataComponent rhs) {
		final int databaseFileCount = rhs.getDatabaseFileCount();
		final List<VssWriterMetadataFileDescriptor> databaseFileList = Lists.newArrayListWithExpectedSize(databaseFileCount);

		for (int i = 0; i < databaseFileCount; i++) {
			try (final Win32VssWriterMetadataFileDescriptor databaseFile = rhs.getDatabaseFile(i)) {
				databaseFileList.add(copyDescriptor(databaseFile));
			}
		}

		final int databaseLogFileCount = rhs.getDatabaseLogFileCount();
		final List<VssWriterMetadataFileDescriptor> databaseLogFileList = Lists.newArrayListWithExpectedSize(databaseLogFileCount);

		for (int i = 0; i < databaseLogFileCount; i++) {
			try (final Win32VssWriterMetadataFileDescriptor databaseLogFile = rhs.getDatabaseLogFile(i)) {
				databaseLogFileList.add(copyDescriptor(databaseLogFile));
			}
		}

		final int dependencyCount = rhs.getDependencyCount();
		final List<VssWriterMetadataDependency> dependencyList = Lists.newArrayListWithExpectedSize(dependencyCount);

		for (int i = 0; i < dependencyCount; i++) {
			try (final Win32VssWriterMetadataDependency dependency = rhs.getDependency(i)) {
				dependencyList.add(copyDependency(dependency));
			}
		}

		final int fileCount = rhs.getFileCount();
		final List<VssWriterMetadataFileDescriptor> fileList = Lists.newArrayListWithExpectedSize(fileCount);

		for (int i = 0; i < fileCount; i++) {
			try (final Win32VssWriterMetadataFileDescriptor file = rhs.getFile(i)) {
				fileList.add(copyDescriptor(file));
			}
		}

		// The constructor takes the plain file list before the database lists, an order that
		// differs from the fetch order above.
		return new BasicVssWriterMetadataComponent(rhs.getType(), rhs.getName(), rhs.getLogicalPath(), rhs.getCaption(),
				rhs.isSelectableForBackup(), rhs.isSelectableForRestore(), fileList, databaseFileList,
				databaseLogFileList, dependencyList);
	}

	private VssWriterMetadataDependency copyDependency(final Win32VssWriterMetadataDependency rhs) {
		// Copies the dependency's component name, logical path and writer id.
		return new BasicVssWriterMetadataDependency(rhs.getComponentName(), rhs.getLogicalPath(), rhs.getWriterId());
	}

	private VssWriterMetadataFileDescriptor copyDescriptor(final Win32VssWriterMetadataFileDescriptor rhs) {
		// Copies the descriptor's alternate location, backup type mask, file spec, path and
		// recursive flag.
		return new BasicVssWriterMetadataFileDescriptor(rhs.getAlternateLocation(), rhs.getBackupTypeMask(),
				rhs.getFileSpec(), rhs.getPath(), rhs.isRecursive());
	}
}
