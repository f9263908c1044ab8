/*
 * Turns an update file, or a directory of numbered update jars, into an UpdatesModel keyed by
 * bundle id. load calls discover to list the jars. classify then reads each jar's
 * Updater-Bundle-Type manifest attribute, parses it into a BundleId and builds the matching model.
 * Any failure while classifying a jar becomes an InvalidBundleJarException, which ends the whole
 * load.
 */
package com.jalvelio.backup5.updater.services;

import com.jalvelio.backup5.updater.model.BrandModel;
import com.jalvelio.backup5.updater.model.BundleId;
import com.jalvelio.backup5.updater.model.BundleModel;
import com.jalvelio.backup5.updater.model.ClientModel;
import com.jalvelio.backup5.updater.model.ConverterModel;
import com.jalvelio.backup5.updater.model.JreModel;
import com.jalvelio.backup5.updater.model.UnknownModel;
import com.jalvelio.backup5.updater.model.UpdaterModel;
import com.jalvelio.backup5.updater.model.UpdatesModel;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class UpdatesService
{
    private final Logger logger;

    public UpdatesService(final Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Scan {@code updateDirOrFilePath} if it is a file, or for update(s) in a directory,
     * in the format of updateNN.jar, for example, update1.jar, update2.jar, update3.jar.
     * The scan is consecutive from 1; the first gap in the series ends the scan.
     * @return List of update files; if {@code updateDirOrFilePath} is a file, the list will contain
     * only that file, if it is a directory, the directory scan will be used.
     */
    private List<File> discover(final File updateDirOrFilePath)
    {
        List<File> jarsToUnpack = new ArrayList<>();

        // Anything that is not a regular file, including a path that does not exist, is scanned as
        // a directory. A missing path therefore yields an empty list, because update1.jar is not
        // found.
        if (!updateDirOrFilePath.isFile())
        {
            int count = 0;
            while (true)
            {
                // Incrementing before use makes the first name update1.jar.
                ++ count;
                File file = new File(updateDirOrFilePath, "update" + count + ".jar");
                if (!file.exists())
                {
                    break;
                }
                jarsToUnpack.add(file);
            }
        }
        else
        {
            jarsToUnpack.add(updateDirOrFilePath);
        }

        return jarsToUnpack;
    }

    public UpdatesModel load(final File updateDirOrFilePath)
    {
        final List<File> list = discover(updateDirOrFilePath);
        return new UpdatesModel(classify(list));
    }

    private Map<BundleId, BundleModel> classify(final List<File> updateList)
    {
        final Map<BundleId, BundleModel> map = new HashMap<BundleId, BundleModel>();
        for (final File file : updateList)
        {
            final BundleModel bundle = classify(file);
            logger.info("Update {0} detected as {1}", file, bundle.getId());
            // Jars with the same id overwrite each other. For example, if update1.jar and
            // update2.jar are both CLIENT, only update2.jar's model is kept.
            map.put(bundle.getId(), bundle);
        }

        return map;
    }

    private BundleModel classify(final File jarFile)
    {
        try
        {
            // The jar is closed in finally before the model is returned, so each model receives
            // only the File.
            final JarFile jf = new JarFile(jarFile);
            try
            {
                final Manifest mf = jf.getManifest();
                final Attributes attrib = mf.getMainAttributes();
                // An absent attribute gives null, which is passed unchanged to BundleId.parse.
                final String type = attrib.getValue("Updater-Bundle-Type");
                BundleId id = BundleId.parse(type);
                switch (id)
                {
                    case UPDATER:
                        return new UpdaterModel(jarFile, logger);
                    case CLIENT:
                        return new ClientModel(jarFile, logger);
                    case BRAND:
                        return new BrandModel(jarFile, logger);
                    case JRE:
                        return new JreModel(jarFile, logger);
                    case CONVERTER:
                        return new ConverterModel(jarFile, logger);
                    case UNKNOWN:
                        return new UnknownModel(jarFile, logger);
                    // Reached only for a BundleId constant that is not listed above.
                    default:
                        throw new IllegalStateException("unknown bundleId: " + id);
                }
            }
            finally
            {
                try
                {
                    jf.close();
                }
                catch (IOException e)
                {
                    // A close failure is logged at info level and does not replace the returned
                    // model or an exception already thrown.
                    logger.info(
                            "Error closing jar file " + jarFile.getAbsolutePath(),
                            e);
                }
            }
        }
        catch (Exception ex)
        {
            // Wraps every failure: an IOException from opening the jar, a NullPointerException
            // from a jar without a manifest, or the IllegalStateException above.
            throw new InvalidBundleJarException(jarFile, ex);
        }
    }
}
