/*
 * Looks for a java executable inside an a5jre folder under each root in turn, and falls back to
 * the bare command name.
 */
package com.jalvelio.backup5.updater.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class JreFinder
{
    private final Logger logger;
    private final Os osId;

    public JreFinder(final Logger logger, final Os osId)
    {
        this.logger = logger;
        this.osId = osId;
    }


    public String findJava(final File... roots)
    {
        for (final File root : roots)
        {
            File jreParentDir = new File(root, "a5jre");
            File[] subs = jreParentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File path)
                {
                    return path.isDirectory() && path.getName().startsWith("jre");
                }
            });

            // listFiles returns null when a5jre is missing or not a directory, so such roots are
            // skipped.
            if (null != subs && subs.length != 0)
            {
                // Sorting by path name picks the last jre* directory in that order, for example
                // jre17 over jre11.
                Arrays.sort(subs);
                final File jreDir = subs[subs.length - 1];

                final File binDir = new File(jreDir, "bin");
                final File javaExe = new File(
                        binDir, (osId == Os.WINDOWS) ? "java.exe" : "java");
                if (javaExe.isFile())
                {
                    // do paths with spaces need quoting?
                    return javaExe.getAbsolutePath();
                }

                // If the chosen jre lacks the executable, the search moves on to the next root.
                logger.error("No java executable found under [" + binDir + "]");
            }
        }

        // hail mary
        return "java";
    }
}
