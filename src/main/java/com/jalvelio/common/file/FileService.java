/*
 * Gives the program one shared object through which file system calls pass. Most methods forward
 * unchanged to java.nio.file.Files, java.io.File or Guava's file helpers, so their behaviour and
 * exceptions are those of the library. A few add rules of their own: listFiles turns a null
 * listing into an empty one, and deleteFiles hands whole-tree removal to FileServices. writeCopy,
 * readAllBytesWithBackup and readAllBackupBytes keep each file paired with a sibling whose name
 * ends in .bak. Writes go to the primary and then the backup, and reads try the primary and then
 * the backup, each read filtered by a check the caller supplies.
 */
package com.jalvelio.common.file;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileService {
	
	/**
	 * The only instance there can be, since the constructor is private; every caller shares it.
	 */
	public static final FileService INSTANCE = new FileService();

	private static final Logger LOGGER = LoggerFactory.getLogger(FileService.class);

	private FileService() {
	}

	/**
	 * Bytes unallocated on the partition that holds filePath, taken from java.io.File; 0 where the
	 * path names no partition, and the same holds for getTotalSpace.
	 */
	public long getFreeSpace(final String filePath) {
		return new File(filePath).getFreeSpace();
	}

	public long getTotalSpace(final String filePath) {
		return new File(filePath).getTotalSpace();
	}

	public boolean exists(final File file) {
		return exists(file.toPath());
	}

	/**
	 * Follows symbolic links, and answers false both for a missing path and for one whose
	 * existence cannot be determined.
	 */
	public boolean exists(final Path path) {
		return Files.exists(path);
	}

	public boolean isDirectory(final Path path) {
		return Files.isDirectory(path);
	}

	public void delete(final Path path) throws IOException {
		Files.delete(path);
	}

	public void walkFileTree(final Path path, final FileVisitor<Path> visitor) throws IOException {
		Files.walkFileTree(path, visitor);
	}

	public SeekableByteChannel newByteChannel(final Path path, final OpenOption... options) throws IOException {
		return Files.newByteChannel(path, options);
	}

	public void move(final Path source, final Path target, final CopyOption... options) throws IOException {
		Files.move(source, target, options);
	}

	public InputStream newInputStream(final Path path, final OpenOption... options) throws IOException {
		return Files.newInputStream(path, options);
	}

	public long size(final Path path) throws IOException {
		return Files.size(path);
	}

	/**
	 * The returned stream holds an open directory handle that the caller must close, as must the
	 * stream from the filtered overload.
	 */
	public DirectoryStream<Path> newDirectoryStream(final Path path) throws IOException {
		return Files.newDirectoryStream(path);
	}

	public DirectoryStream<Path> newDirectoryStream(final Path dir, final DirectoryStream.Filter<Path> filter)
			throws IOException {
		return Files.newDirectoryStream(dir, filter);
	}

	public byte[] readAllBytes(final File file) throws IOException {
		return readAllBytes(file.toPath());
	}

	public byte[] readAllBytes(final Path path) throws IOException {
		return Files.readAllBytes(path);
	}

	public void walkFileTree(final Path start, final Set<FileVisitOption> options, final int maxDepth,
			final FileVisitor<Path> visitor) throws IOException {
		Files.walkFileTree(start, options, maxDepth, visitor);
	}

	public Path createDirectory(final Path path) throws IOException {
		return Files.createDirectory(path);
	}

	public Path createDirectories(final Path path) throws IOException {
		return Files.createDirectories(path);
	}

	public void deleteIfExists(final Path path) throws IOException {
		Files.deleteIfExists(path);
	}

	public boolean isRegularFile(Path path) {
		return Files.isRegularFile(path);
	}

	public boolean isSymbolicLink(Path path) {
		return Files.isSymbolicLink(path);
	}

	public Path createSymbolicLink(Path link, Path target) throws IOException {
		return Files.createSymbolicLink(link, target);
	}

	public Path setLastModifiedTime(Path path, FileTime fileTime) throws IOException {
		return Files.setLastModifiedTime(path, fileTime);
	}

	public FileTime getLastModifiedTime(Path path, LinkOption... linkOptions) throws IOException {
		return Files.getLastModifiedTime(path, linkOptions);
	}

	public Path readSymbolicLink(Path link) throws IOException {
		return Files.readSymbolicLink(link);
	}

	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
			throws IOException {
		return Files.readAttributes(path, type, options);
	}

	public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
		return Files.newOutputStream(path, options);
	}

	public BufferedReader newBufferedReader(Path path, Charset cs) throws IOException {
		return Files.newBufferedReader(path, cs);
	}

	/**
	 * Guava's rule: the text after the last dot of the file name, or an empty string where there
	 * is no dot.
	 */
	public String getFileExtension(String name) {
		return com.google.common.io.Files.getFileExtension(name);
	}

	public void write(final Path path, final byte[] content, final OpenOption... options) throws IOException {
		Files.write(path, content, options);
	}

	/**
	 * File.listFiles gives null when file is not a directory or cannot be read, and that becomes
	 * an empty list so callers can iterate without a null check; otherwise the result is a
	 * fixed-size list over the array.
	 */
	public Iterable<File> listFiles(final File file) {
		final File[] files = file.listFiles();
		if (files == null) {
			return Collections.emptyList();
		} else {
			return Arrays.asList(files);
		}
	}

	public Iterable<File> listFiles(final File file, final FilenameFilter filter) {
		final File[] files = file.listFiles(filter);
		if (files == null) {
			return Collections.emptyList();
		} else {
			return Arrays.asList(files);
		}
	}

	public Iterable<File> listFiles(final Path path) {
		return listFiles(path.toFile());
	}

	public Iterable<File> listFiles(final Path path, final FilenameFilter filter) {
		return listFiles(path.toFile(), filter);
	}

	/**
	 * Files.createTempFile makes a new, uniquely named file inside dir from prefix and suffix, and
	 * fails if dir does not exist.
	 */
	public Path createTempFile(final Path dir, final String prefix, final String suffix,
			final FileAttribute... fileAttributes) throws IOException {
		return Files.createTempFile(dir, prefix, suffix, fileAttributes);
	}

	public Path toPath(final String path) {
		return Paths.get(path);
	}

	/**
	 * The paths under path down to maxDepth levels; the caller closes the stream.
	 */
	public Stream<Path> walk(final Path path, final int maxDepth) throws IOException {
		return Files.walk(path, maxDepth);
	}

	/**
	 * Deletes path with everything under it: its callers remove a whole local copy or temp folder (and make it again
	 * where they need it).
	 */
	public int deleteFiles(final Path path, final StringResource strRes, final CancellationToken cancellationToken) {
		// Builds a fresh FileServices over this instance on each call and returns the number of
		// files and directories it removed, path itself included. It logs I/O failures rather than
		// throwing them, so a partial count can come back.
		return new FileServices(this, ThreadControl.INSTANCE).deleteFileTree(path, strRes, cancellationToken);
	}

	/**
	 * Writes content to path and to its backup copy beside it (path with ".bak" appended), so one
	 * of them survives a write that is cut short.
	 */
	public void writeCopy(final Path path, final byte[] content) throws IOException {
		// The primary is written first: if this write throws, the backup is untouched and still
		// holds the last full content; if the second write throws, the primary already has the new
		// content.
		Files.write(path, content);
		Files.write(backupOf(path), content);
	}

	/**
	 * The content of path, or of its backup copy where path is missing or its content fails the
	 * check; empty where neither passes.
	 */
	public Optional<byte[]> readAllBytesWithBackup(final Path path, final Predicate<byte[]> check,
			final StringResource strRes) throws IOException {
		// A missing primary falls through to the backup without a warning. An IOException while
		// reading either file propagates rather than triggering the fallback.
		if (Files.exists(path)) {
			byte[] content = Files.readAllBytes(path);
			if (check.test(content)) {
				return Optional.of(content);
			}
			// Example: state.json exists but check rejects it, so this warns and the result comes
			// from state.json.bak, or is empty if that file is missing or also rejected.
			LOGGER.warn(strRes.format("file.0.invalid.reading.backup", path));
		}
		return readAllBackupBytes(path, check, strRes);
	}

	/**
	 * The content of the backup copy of path, where it exists and passes the check.
	 */
	public Optional<byte[]> readAllBackupBytes(final Path path, final Predicate<byte[]> check,
			final StringResource strRes) throws IOException {
		Path backup = backupOf(path);
		// A missing backup is not treated as an error, so nothing is logged here.
		if (!Files.exists(backup)) {
			return Optional.empty();
		}
		byte[] content = Files.readAllBytes(backup);
		if (check.test(content)) {
			return Optional.of(content);
		}
		LOGGER.warn(strRes.format("file.0.invalid", backup));
		return Optional.empty();
	}

	private static Path backupOf(final Path path) {
		// Appends to the last name element, so /data/state.json becomes /data/state.json.bak in
		// the same directory.
		return path.resolveSibling(path.getFileName() + ".bak");
	}
}
