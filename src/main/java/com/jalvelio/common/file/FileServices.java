/*
 * Deletes files under a path, either the whole tree or just the files a predicate accepts, by
 * walking it with one of two nested visitors. Before walking, each public method checks the
 * cancellation token, whether the path exists and whether it is a plain file. Each method shares
 * an AtomicInteger with its visitor, so the count of deletions made so far is returned even when
 * the walk stops on cancellation or on an I/O error. I/O failures are logged and swallowed, and an
 * interrupted one is also passed to threadControl.
 */
package com.jalvelio.common.file;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for files
 */
public class FileServices {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileServices.class);
	private final FileService fileService;
	private final ThreadControl threadControl;

	public FileServices() {
		this(FileService.INSTANCE, ThreadControl.INSTANCE);
	}

	public FileServices(final FileService fileService, final ThreadControl threadControl) {
		this.fileService = fileService;
		this.threadControl = threadControl;
	}

	/**
	 * Returns the number of entries removed. Example: a directory holding a.txt and a subfolder
	 * with b.txt gives 4, the two files counted in visitFile and the two directories in
	 * postVisitDirectory, with children always before their parent. A plain file as path gives 1,
	 * and a missing path or an already cancelled token gives 0.
	 */
	public int deleteFileTree(final Path path, final StringResource strRes, final CancellationToken cancellationToken) {
		Preconditions.checkNotNull(cancellationToken, "cancellationToken");
		final AtomicInteger deletedCount = new AtomicInteger();
		try {
			if (cancellationToken.isCancelled()) {
				LOGGER.info(strRes.getString("deletion.of.file.tree.has.been.cancelled"));
				return 0;
			}
			if (!fileService.exists(path)) {
				LOGGER.debug("Path does not exit, nothing to do ({})", path);
				return 0;
			}
			if (!fileService.isDirectory(path)) {
				LOGGER.debug("Deleting file ({})", path);
				fileService.delete(path);
				return 1;
			}
			// A failure partway leaves the tree partly deleted. The catches below log it and still
			// return the count reached so far; InterruptedIOException is caught ahead of its
			// superclass IOException so that threadControl is told of the interruption.
			fileService.walkFileTree(path,
					new DeleteFileTreeVisitor(strRes, fileService, cancellationToken, deletedCount));
		} catch (final InterruptedIOException e) {
			LOGGER.error(strRes.getString("error.deleting.file.tree"), path, e.getMessage(), e);
			threadControl.interrupt();
		} catch (final IOException e) {
			LOGGER.error(strRes.getString("error.deleting.file.tree"), path, e.getMessage(), e);
		}
		return deletedCount.get();
	}

	/**
	 * Like deleteFileTree, but removes only non-directory entries that the filter accepts and
	 * leaves every directory in place; a plain-file path counts 1 only if it passes the filter.
	 */
	public int deleteFiles(final Path path, final StringResource strRes, final CancellationToken cancellationToken,
			final Predicate<Path> fileFilter) {
		Preconditions.checkNotNull(cancellationToken, "cancellationToken");
		final AtomicInteger deletedCount = new AtomicInteger();
		try {
			if (cancellationToken.isCancelled()) {
				LOGGER.info(strRes.getString("file.deletion.has.been.cancelled"));
				return 0;
			}
			if (!fileService.exists(path)) {
				LOGGER.debug("Path does not exit, nothing to do ({})", path);
				return 0;
			}
			if (!fileService.isDirectory(path)) {
				if (fileFilter.test(path)) {
					LOGGER.debug("Deleting file ({})", path);
					fileService.delete(path);
					return 1;
				} else {
					return 0;
				}
			}
			final DeleteFileVisitor deleteFileVisitor = new DeleteFileVisitor(strRes, fileService, cancellationToken,
					fileFilter, deletedCount);
			fileService.walkFileTree(path, deleteFileVisitor);
		} catch (final InterruptedIOException e) {
			LOGGER.error(strRes.getString("error.deleting.files"), path, e.getMessage(), e);
			threadControl.interrupt();
		} catch (final IOException e) {
			LOGGER.error(strRes.getString("error.deleting.files"), path, e.getMessage(), e);
		}
		return deletedCount.get();
	}

	/**
	 * Visitor for deleteFiles: it tests each visited file against the filter and never deletes a
	 * directory.
	 */
	static class DeleteFileVisitor extends SimpleFileVisitor<Path> {

		private final StringResource strRes;
		private final FileService fileService;
		private final CancellationToken cancellationToken;
		private final Predicate<Path> fileFilter;
		private final AtomicInteger deletedCount;

		DeleteFileVisitor(final StringResource strRes, final FileService fileService,
				final CancellationToken cancellationToken, final Predicate<Path> fileFilter,
				final AtomicInteger deletedCount) {
			this.strRes = strRes;
			this.fileService = fileService;
			this.cancellationToken = cancellationToken;
			this.fileFilter = fileFilter;
			this.deletedCount = deletedCount;
		}

		@Override
		public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
			// The token is checked before each deletion. TERMINATE ends walkFileTree normally,
			// without an exception, so the count so far is returned.
			if (cancellationToken.isCancelled()) {
				LOGGER.info(strRes.getString("file.deletion.has.been.cancelled"));
				return FileVisitResult.TERMINATE;
			}
			if (fileFilter.test(file)) {
				LOGGER.debug("Deleting file ({})", file);
				fileService.delete(file);
				deletedCount.incrementAndGet();
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
			if (cancellationToken.isCancelled()) {
				return FileVisitResult.TERMINATE;
			}
			// A directory that could not be read in full arrives here with exc set, and rethrowing
			// it aborts the walk so that the caller logs it. Failures to open a file are rethrown
			// by the inherited visitFileFailed.
			if (exc == null) {
				return FileVisitResult.CONTINUE;
			}
			throw exc;
		}

	}

	/**
	 * Visitor for deleteFileTree: it removes every file and then each emptied directory, counting
	 * both into the shared counter.
	 */
	static class DeleteFileTreeVisitor extends SimpleFileVisitor<Path> {

		private final FileService fileService;
		private final StringResource strRes;
		private final CancellationToken cancellationToken;
		private final AtomicInteger deletedCount;

		DeleteFileTreeVisitor(final StringResource strRes, final FileService fileService,
				final CancellationToken cancellationToken, final AtomicInteger deletedCount) {
			this.fileService = fileService;
			this.cancellationToken = cancellationToken;
			this.strRes = strRes;
			this.deletedCount = deletedCount;
		}

		@Override
		public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
			if (cancellationToken.isCancelled()) {
				LOGGER.info(strRes.getString("deletion.of.file.tree.has.been.cancelled"));
				return FileVisitResult.TERMINATE;
			}
			LOGGER.debug("Deleting file ({})", file);
			fileService.delete(file);
			deletedCount.incrementAndGet();
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
			if (cancellationToken.isCancelled()) {
				LOGGER.info(strRes.getString("deletion.of.file.tree.has.been.cancelled"));
				return FileVisitResult.TERMINATE;
			}
			LOGGER.debug("Deleting directory ({})", dir);
			// Files.delete fails on a non-empty directory, so directories are deleted only here,
			// after their contents. Where a listing error arrives in exc, the directory is kept
			// and the error is rethrown.
			if (exc == null) {
				fileService.delete(dir);
				deletedCount.incrementAndGet();
				return FileVisitResult.CONTINUE;
			} else {
				throw exc;
			}
		}

	}

}
