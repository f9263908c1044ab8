package com.jalvelio.common.file;

import com.jalvelio.common.TreePath;
import java.util.Arrays;
import java.util.Optional;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileTesterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileTesterService.class);
	private final FileService fileService;

	@Autowired
	public FileTesterService(FileService fileService) {
		this.fileService = fileService;
	}

	/**
	 * Determines whether the location is writable
	 * <p>
	 * Search an existing parent directory, then tries to create and remove a temp file.
	 * 
	 * @return true if a temp file could be created in the location
	 * 
	 */
	public boolean testWriteAccess(TreePath location) {
		try {
			// Probes the nearest existing ancestor, since the location itself may not exist yet.
			TreePath existingParent = getExistingParent(location);
			Path tempFile = fileService.createTempFile(Paths.get(existingParent.getFullPath(File.separator)), "",
					".tmp");
			try {
				// A leftover temp file does not change the result; creating it already proved
				// write access.
				fileService.deleteIfExists(tempFile);
			} catch (IOException ex) {
				LOGGER.debug(MessageFormat.format("Could not remove temp file ''{0}''", tempFile.toString()), ex);
			}
			return true;
		} catch (IOException ex) {
			LOGGER.debug("Could not create/modify temp file", ex);
			// Any IOException, including one from getExistingParent, reports the location as not
			// writable.
			return false;
		}
	}

	/**
	 * Returns an existing parent of the path
	 * 
	 * @throws IOException if a path without parent does not exist
	 * @see TreePath
	 */
	public TreePath getExistingParent(final TreePath location) throws IOException {
		TreePath treePath = location;
		// Checks the location itself first, then each ancestor in turn. With zero elements the
		// loop does not run and location is returned unchecked.
		for (int i = 0; i < location.getElementCount(); i++) {
			Path localPath = Paths.get(treePath.getFullPath(File.separator));
			if (fileService.exists(localPath)) {
				break;
			} else {
				Optional<TreePath> parent = treePath.getParent();
				if (!parent.isPresent()) {
					throw new IOException("Parent should be present");
				}
				treePath = parent.get();
			}
		}
		return treePath;
	}


	/**
	 * One way a location must be accessible, e.g. writable.
	 */
	@FunctionalInterface
	public interface AccessAspect {
		boolean isAccessible(TreePath location);
	}

	/**
	 * Accessible where every one of the aspects is, checked in order.
	 */
	public static AccessAspect composedAccess(final AccessAspect... aspects) {
		return location -> Arrays.stream(aspects).allMatch(aspect -> aspect.isAccessible(location));
	}

	/**
	 * The location exists and can be read.
	 */
	public class FileReadAccess implements AccessAspect {
		@Override
		public boolean isAccessible(final TreePath location) {
			return Files.isReadable(Paths.get(location.getFullPath(File.separator)));
		}
	}

	/**
	 * A file can be written in the location or its nearest existing ancestor.
	 */
	public class FileWriteAccess implements AccessAspect {
		@Override
		public boolean isAccessible(final TreePath location) {
			return testWriteAccess(location);
		}
	}

	/**
	 * A folder can be made in the location or its nearest existing ancestor.
	 */
	public class FolderCreateAccess implements AccessAspect {
		@Override
		public boolean isAccessible(final TreePath location) {
			try {
				Path parent = Paths.get(getExistingParent(location).getFullPath(File.separator));
				Path folder = Files.createTempDirectory(parent, "");
				try {
					fileService.deleteIfExists(folder);
				} catch (IOException ex) {
					LOGGER.debug(MessageFormat.format("Could not remove temp folder ''{0}''", folder), ex);
				}
				return true;
			} catch (IOException ex) {
				LOGGER.debug("Could not create temp folder", ex);
				return false;
			}
		}
	}
}
