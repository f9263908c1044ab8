package com.jalvelio.backup5.updater.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Util {

	/**
	 * Each directory's contents are visited before the directory itself, so deleteDir can remove
	 * directories once they are empty. A null listFiles result (not a directory, or an I/O error)
	 * visits nothing.
	 */
	public static void forEachFileRecursive(final File dir, final FileFunction fileFunction){
		File[] files = dir.listFiles();
		if(null != files){
			for (File f : files) {
				if (f.isDirectory()) {
					forEachFileRecursive(f, fileFunction);
				}
				fileFunction.apply(f);
			}
		}
	}

	/**
	 * Recursively delete the given directory dir (including subdirectories)
	 * 
	 * @param dir
	 */
	public static void deleteDir(final File dir) {
		
		// Delete failures are ignored; whatever cannot be removed stays.
		forEachFileRecursive(dir, File::delete);
		dir.delete();
	}
	/**
	 * Delete all files with the given extension in the given directory (not recursive)
	 *
	 * @param dir - source directory
	 * @param extension - file extension
	 * @param logger - logger
	 */
	static void deleteFilesWithExtension(final File dir, final String extension, final Logger logger) {
		// The extension is given without the dot: "bak" matches "x.bak".
		File[] children = dir.listFiles(pathname -> pathname.getName().endsWith("." + extension));
		if(null != children) {
			for(File f : children){
				logger.info("Delete " + f.getName());
				if(!f.delete()){
					logger.warn("Could not delete " + f.getName());
				}
			}
		}
	}

    public static void mergeProperties(final File fromPropFile, final File toPropFile, final Logger logger) {
		Properties fromProps = readProps(fromPropFile, logger);
		Properties toProps = readProps(toPropFile, logger);
		// On key clashes the value from fromPropFile wins, and keys only in toPropFile are kept.
		// An unreadable file reads as empty, with the error logged.
		toProps.putAll(fromProps);
		writeProps(logger, toPropFile, toProps, null);
	}

	public static void copyFile(final File from, final File to) throws IOException {
		// to must have a parent path; getParentFile is null for a bare relative name.
		to.getParentFile().mkdirs();
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException ex) {
			throw new IOException("Error copying '" + from + "' to '" + to + "'", ex);
		}
	}

    public static void copyDir(final File from, final File to,
                               final List<String> excludedNames,
                               final Collection<Path> excludedPaths,
                               final Logger logger) throws IOException {
		File files[] = from.listFiles();
		if(null != files)
			for (File file : files) {
				String name = file.getName();
				if (excludedNames.contains(name)) {
					continue;
				}
				// Path.startsWith compares whole name elements, so /a/bc is not under /a/b. The
				// excluded paths must be absolute to ever match.
				if (excludedPaths.stream().anyMatch( excludedPath -> file.toPath().toAbsolutePath().startsWith(excludedPath) )) {
					logger.info("excluding path ''{0}''", file.toPath().toAbsolutePath().toString());
					continue;
				}
				File fileTo = new File(to, name);
				if (!file.isDirectory()) {
					copyFile(file, fileTo);
				} else {
					// excludedNames applies only at the top level; excludedPaths applies at every
					// depth.
					copyDir(file, fileTo, Collections.emptyList(), excludedPaths, logger);
				}
			}
	}

	public static void writeTextFile(final File file, final String text, final Logger logger) {
		// Truncates any existing file. Write errors are logged, not thrown.
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), "UTF-8")) )
		{
			writer.print(text);
			if (writer.checkError()) {
				throw new IOException("Error writing " + file.getAbsolutePath());
			}
		} catch (final IOException e) {
			logger.error("Could not write file " + file.getAbsolutePath(), e);
		}
	}

	public static String resolveEnvStrTemplate(final String formatStr){
		String result = formatStr;
		if(null != formatStr && formatStr.length() > 0) {
			StringBuilder res = new StringBuilder(formatStr.length() + 20);
			// Starts true so the first toggle marks the first piece as literal. Pieces then
			// alternate literal, variable, literal. For example, "%TEMP%\x" splits into "", "TEMP"
			// and "\x".
			boolean inVar = true;
			final Map<String, String> env = System.getenv();
			for(String s : formatStr.split("%")){
				inVar = !inVar;
				String piece;
				if(inVar) {
					// Lookup order: exact name, upper case, lower case, then any case-insensitive
					// key. A variable that is not found becomes an empty string.
					piece = env.get(s);
					if(null == piece){
						piece = env.get(s.toUpperCase());
						if(null == piece){
							piece = env.get(s.toLowerCase());
						}
						if(null == piece) {
							for (String key : env.keySet()) {
								if (key.equalsIgnoreCase(s)) {
									piece = env.get(key);
									break;
								}
							}
						}
					}
				} else {
					piece = s;
				}
				res.append((null != piece && piece.length() > 0) ? piece : "");
			}
			result = res.toString();
		}
		return result;
	}

	public static boolean hasLength(final String str){
		return null != str && str.length() > 0;
	}

	/**
	 * copy the resource resName of the class residentClass to targetFile
	 * if targetFile already exists and cannot be deleted, its name will be prefixed with a UUID
	 * @param residentClass - the class whose resource is copied
	 * @param resName - the name of the resource
	 * @param targetFile - a file that is used as target file
	 * @return the resulting file, this is targetFile if it could be used, otherwise a file in the parent
	 * directory of targetFile whose name is prefixed with a new UUID.
	 * @throws  IOException
	 */
	public static File extractResidentFile(final Class<?> residentClass, final String resName, File targetFile) throws IOException {
		// delete file if it already exists
		if(targetFile.exists())
			targetFile.delete();
		// if it still exists, use a file name with UUID
		if(targetFile.exists())
			targetFile = new File(targetFile.getParentFile(), UUID.randomUUID().toString()+targetFile.getName());
		if (residentClass == null) {
			throw new NullPointerException("residentClass");
		}

		if (resName == null) {
			throw new NullPointerException("resName");
		}

		final InputStream in = residentClass.getResourceAsStream(resName);
		if (in != null) {
			try (OutputStream out = new FileOutputStream(targetFile) ){
				final byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf, 0, buf.length)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				in.close();
			}
		} else {
			throw new IOException(String.format("Resident binary named %s not found", resName));
		}
		return targetFile;
	}

	public static ExecResult exec(final Logger logger, final File workingDir, final String... commandArray) throws IOException, InterruptedException {
		// With or without a working directory, the child inherits this process's environment.
		final Process ps = (null == workingDir) ? Runtime.getRuntime().exec(commandArray) : Runtime.getRuntime().exec(commandArray, null, workingDir);
		final StringOutput output = new StringOutput();
		// Both streams are drained on their own threads so the child cannot block on a full pipe.
		// Both threads feed one StringOutput, so stdout and stderr lines interleave.
		final Thread stdoutThread = new Thread(new OutputGobbler(ps.getInputStream(), "STDOUT", output, logger), "STDOUT Consumer");
		final Thread stderrThread = new Thread(new OutputGobbler(ps.getErrorStream(), "STDERR", output, logger), "STDERR Consumer");
		stdoutThread.start();
		stderrThread.start();

		// Closing stdin lets a child that reads input see end of stream instead of waiting.
		ps.getOutputStream().close();

		final int resultCode = ps.waitFor();

		// Joining after waitFor ensures all output is captured before it is read.
		stdoutThread.join();
		stderrThread.join();

		return new ExecResult(String.join(" ", commandArray), output.toString(), resultCode);
	}

	public static ExecResult exec(final Logger logger, final String... commandArray) throws IOException, InterruptedException {
		return exec(logger, null, commandArray);
	}

	public static Properties readProps(final File file, final Logger logger) {
		final Properties result = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			result.load(fis);
		} catch (final Exception e) {
			logger.error("Could not read properties file " + file.getAbsolutePath(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
					logger.debug("Could not close properties file " + file.getAbsolutePath(), e);
				}
			}
		}
		return result;
	}

	public static void writeProps(final Logger logger, final File file, final Properties properties, final String comments) {
		final FileTemplate template = new FileTemplate(logger);
		try {
			template.writeObject(file, (outputStream) -> { properties.store(outputStream, comments); });
		} catch (final Exception ex) {
			logger.error("Failed write properties to " + file.getAbsolutePath(), ex);
		}
	}

	/**
	 * Forcefully empty directory
	 *
	 * Recursively delete a directory's children, but NOT the directory itself
	 *
	 * Skip if the directory does not exist
	 *
	 * @param dir - directory
	 */
	public static void forceDirectoryEmpty(final File dir) {
		if(dir.exists()) {
			// A missing directory is skipped; a plain file is rejected.
			if(dir.isFile())
				throw new IllegalArgumentException("Not a directory");
			File[] children = dir.listFiles();
			if(null != children) {
				for (File f : children) {
					if (f.isDirectory()) {
						forceDirectoryEmpty(f);
					}
					// Subdirectories are emptied first. Delete failures are ignored.
					f.delete();
				}
			}
		}
	}

	private final static char[] DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Convert a byte array to an uppercase hex string.
	 *
	 * @param data - input byte array
	 * @return the hex value as string.
	 */
	public static String convertBytesToHex(final byte[] data) {
		final int l = data.length; // one call to length instead of for each loop iteration
		final char[] out = new char[l << 1]; // double length

		for (int i = 0, j = 0; i < l; i++) {
			// Masking before the unsigned shift avoids sign extension. For example, byte 0xAB
			// gives (0xF0 & 0xAB) >>> 4 = 0xA and 0x0F & 0xAB = 0xB, so "AB".
			out[j++] = DIGITS_UPPER[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS_UPPER[0x0F & data[i]];
		}
		return new String(out);
	}

    /**
     * No-except lambda for file operations
     */
    public interface FileFunction {
        void apply(File file);
    }

}
