/*
 * Thin wrappers over java.io.File, Commons IO, Guava and NIO calls, so the cleanup tasks perform
 * all their file-system access through this one object.
 */
package com.jalvelio.agentservice.cleanup;

import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class FileServices {
	boolean exists(File file) {
		return file.exists();
	}

	boolean isFile(File file) {
		return file.isFile();
	}

	boolean isDirectory(File file) {
		return file.isDirectory();
	}

	/**
	 * Returns only the subdirectories; java.io.File yields null instead of an array when the path
	 * is not a directory or cannot be read.
	 */
	File[] listDirectories(File directory) {
		return directory.listFiles(File::isDirectory);
	}

	File[] listFiles(File directory) {
		return directory.listFiles();
	}

	/**
	 * Deletes recursively and throws IOException on failure.
	 */
	void deleteDirectory(File directory)
			throws IOException {
		FileUtils.deleteDirectory(directory);
	}

	/**
	 * Reports failure as false rather than throwing; File.delete fails on a non-empty directory.
	 */
	boolean delete(File file) {
		return file.delete();
	}

	<T> T readLines(File file, Charset charset, LineProcessor<T> processor)
			throws IOException {
		return Files.asCharSource(file, charset).readLines(processor);
	}

	/**
	 * The caller must close the returned stream.
	 */
	DirectoryStream<Path> newDirectoryStream(Path directory, String glob)
			throws IOException {
		return java.nio.file.Files.newDirectoryStream(directory, glob);
	}
}
