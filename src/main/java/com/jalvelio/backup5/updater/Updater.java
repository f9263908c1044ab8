/*
 * Launches the updater jar in a separate JVM process and returns that process without waiting for
 * it. The java binary comes from the running JVM's java.home. It is optionally preceded by a
 * wrapper command and followed by extra JVM arguments, both taken from system properties. After
 * those come -jar, the jar path, the current working directory and the jar's parent directory. The
 * child's output and errors go to this process's streams, and its stdin is closed at once. If
 * anything fails before the launch succeeds, the jar's directory is emptied and removed before the
 * exception is rethrown.
 */
package com.jalvelio.backup5.updater;

import com.jalvelio.backup5.updater.util.PrintLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

public class Updater {

    private final PrintLogger logger = new PrintLogger(new PrintWriter(System.out));


    /**
     * Does the pre-update tasks by starting the updater process.
     *
     * @param service unused
     * @param updaterJar the updater jar
     * @return the started updater process
     * @throws Exception if the updater could not be started
     */
    public Process beforeUpdate(Object service, JarFile updaterJar) throws Exception {
        File updaterLocation = null;
        try {
            logger.info("In Before Update");
            String javaExecutable = Paths.get(System.getProperties()
                                                      .getProperty("java.home"))
                                            .resolve("bin")
                                            .resolve("java")
                                            .toString();

            // The jar's directory serves as the temporary update directory; it is passed to the
            // child and deleted on failure.
            updaterLocation = new File(updaterJar.getName()).getParentFile();
            // A missing directory is only logged; the launch still proceeds.
            if (!updaterLocation.exists()) {
                logger.info("Temporary update directory does not exist!");
            }

            final String jarPath = new File(updaterJar.getName()).getAbsolutePath();

            final String javaWrapper = System.getProperty("com.talrotro.updater.javaWrapper");
            final String javaArgs = System.getProperty("com.talrotro.updater.javaArgs");

            return invokeUpdater(javaWrapper, javaArgs, javaExecutable, jarPath, updaterLocation.getAbsolutePath());
        } catch (Exception ex) {
            // updaterLocation is still null if the failure came before it was set, and
            // removeDirNoExceptions then does nothing.
            removeDirNoExceptions(updaterLocation);
            throw ex;
        }
    }

    private Process invokeUpdater(String javaWrapper, String javaArgs, String javaExecutable, String jarPath,
                                  String updaterLocation) throws IOException {
        List<String> args = buildUpdaterArgs(javaWrapper, javaArgs, javaExecutable, jarPath, updaterLocation);

        // The full argument list is logged only when a wrapper or extra JVM arguments are
        // configured.
        if (javaWrapper != null || javaArgs != null) {
            logger.info("Invoking updater:");
            args.forEach(arg -> logger.info("    \"" + arg + "\""));
        }

        // stdin is piped and then closed, so the child sees end of input immediately instead of
        // sharing the parent's console input.
        final Process proc = new ProcessBuilder(args).redirectInput(ProcessBuilder.Redirect.PIPE)
                                     .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                                     .redirectError(ProcessBuilder.Redirect.INHERIT)
                                     .start();

        // The child doesn't need stdin
        try {
            proc.getOutputStream().close();
        } catch (IOException ex) {
            // doesn't matter
        }

        return proc;
    }

    private static List<String> buildUpdaterArgs(String javaWrapper, String javaArgs, String javaExecutable, String jarPath, String updaterLocation) {
        // Becomes the first program argument after the jar path, ahead of the updater directory.
        final String workingDir = new File(System.getProperty("user.dir")).getAbsolutePath();

        List<String> params = new ArrayList<>();
        // Example: wrapper "nice -n 10" and args "-Xmx256m" give nice, -n, 10, java, -Xmx256m,
        // -jar, jar, cwd, updater dir.
        Collections.addAll(params, splitArgs(javaWrapper));
        params.add(javaExecutable);
        Collections.addAll(params, splitArgs(javaArgs));
        params.add("-jar");
        params.add(jarPath);
        params.add(workingDir);
        params.add(updaterLocation);
        return params;
    }

    private static String[] splitArgs(final String args) {
        if (null == args) {
            return new String[0];
        }
        final String trimmed = args.trim();
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        // Null or blank input yields no arguments; otherwise runs of whitespace separate them,
        // with no quote handling.
        return trimmed.split("\\s+");
    }

    /**
     * Deletes only the directory's direct entries, then the directory itself. Delete results are
     * ignored, so a non-empty subdirectory leaves the directory in place.
     */
    private void removeDirNoExceptions(File dir) {
        try {
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                dir.delete();
            }
        } catch (Exception ex) {
            logger.error("Error removing temp directory", ex);
        }
    }
}
