package com.jalvelio.backup5.updater;

import com.jalvelio.backup5.updater.activity.ActivityExecutor;
import com.jalvelio.backup5.updater.activity.ApplyDeleteListActivity;
import com.jalvelio.backup5.updater.activity.ApplyFsMetaActivity;
import com.jalvelio.backup5.updater.activity.MergeConfigFilesActivity;
import com.jalvelio.backup5.updater.activity.ReplaceInstallDirActivity;
import com.jalvelio.backup5.updater.activity.ServiceLifeCycleActivity;
import com.jalvelio.backup5.updater.activity.UnpackJarsActivity;
import com.jalvelio.backup5.updater.model.UnpackModel;
import com.jalvelio.backup5.updater.services.InitialisationServiceFactory;
import com.jalvelio.backup5.updater.services.UpdatesService;
import com.jalvelio.backup5.updater.util.DefaultFileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.LoggerFactory;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.ShredderImpl;
import com.jalvelio.backup5.updater.util.TagsReader;
import com.jalvelio.backup5.updater.util.Util;
import com.jalvelio.backup5.updater.win.WindowsUpdateToolkit;
import com.talrotro.shared.fsmeta.model.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Main class of the updater jar, started by {@link Updater} as
 * {@code java -jar <updater jar> <install dir> <update jar dir>}. Unpacks the update jars into
 * updates.tmp, stops the service, replaces the install directory's files, merges the config files,
 * applies the delete list and the file metadata, then starts the service again. Files that could
 * not be removed yet go to updater-cleanup.list, which the service's UpdaterCleanupTask deletes.
 */
public class Unpacker {

    private static final String CLEANUP_LIST_NAME = "updater-cleanup.list";

    public static void main(String[] args) throws Exception {
        AppLocations locations = new DefaultAppLocations(new File(args[0]).getAbsoluteFile());
        Logger logger = new LoggerFactory(locations.getLogDir(),
                new SimpleDateFormat("_yyyy-MM-dd_HHmmss").format(new Date())).createLogger();
        try {
            update(locations, new File(args[1]), logger);
        } catch (Exception ex) {
            logger.error("Update failed", ex);
            throw ex;
        }
    }

    private static void update(AppLocations locations, File jarDir, Logger logger) throws Exception {
        Os os = Os.detect();
        InitialisationServiceFactory.get(logger).initialise();
        Set<Tag> tags = new TagsReader(locations, logger).getTags();
        ActivityExecutor executor = new ActivityExecutor(locations, logger);
        UnpackJarsActivity unpack = new UnpackJarsActivity(logger, new UpdatesService(logger).load(jarDir),
                Collections.emptySet());
        executor.execute(unpack);
        UnpackModel unpacked = unpack.getModel();

        List<File> cleanupList = new ArrayList<>();
        ServiceLifeCycleActivity service = new ServiceLifeCycleActivity(locations, logger,
                new WindowsUpdateToolkit(jarDir, logger), os, tags);
        service.setAction(ServiceLifeCycleActivity.Action.STOP);
        executor.execute(service);
        try {
            if (!service.isSuccess()) {
                throw new IllegalStateException("The service did not stop, update aborted");
            }
            executor.execute(new ReplaceInstallDirActivity(logger, unpacked.getMainUnpackLocation(), os,
                    new ShredderImpl(logger::info, cleanupList::add)));
            executor.execute(new MergeConfigFilesActivity(logger, unpacked.getConfigUnpackLocation()));
            ApplyDeleteListActivity deleteList = new ApplyDeleteListActivity(locations, os, new DefaultFileSystemOps(), logger);
            executor.execute(deleteList);
            deleteList.getFilesToCleanupLater().forEach(path -> cleanupList.add(path.toFile()));
            new ApplyFsMetaActivity(locations, os, new DefaultFileSystemOps(), tags, logger).perform();
        } finally {
            // Puts back the disabled service executables the update did not replace; the rest are
            // cleaned up later.
            service.setAction(ServiceLifeCycleActivity.Action.ROLLBACK);
            executor.execute(service);
            cleanupList.addAll(service.getRenamedExecutables());
            service.setAction(ServiceLifeCycleActivity.Action.START);
            executor.execute(service);
            writeCleanupList(new File(locations.getInstallDir(), CLEANUP_LIST_NAME), cleanupList, logger);
        }
    }

    /**
     * Signed as UpdaterCleanupList.verify checks it: "# " and the MD5 of the salt and of the paths,
     * each followed by CRLF.
     */
    private static void writeCleanupList(File listFile, List<File> files, Logger logger) throws Exception {
        if (files.isEmpty()) {
            return;
        }
        StringBuilder paths = new StringBuilder();
        files.forEach(f -> paths.append(f.getAbsolutePath()).append("\r\n"));
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(new byte[9]);
        digest.update(paths.toString().getBytes(StandardCharsets.UTF_8));
        logger.info("Writing {0}", listFile);
        Util.writeTextFile(listFile, "# " + Util.convertBytesToHex(digest.digest()) + "\r\n" + paths, logger);
    }
}
