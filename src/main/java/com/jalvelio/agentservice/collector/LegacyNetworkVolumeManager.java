/*
 * Collects the names of network volumes listed in two XML files, first the default backup set file
 * and then the profiled user settings file. getNetworkVolumes passes each path to
 * addNetworkVolumes, and both calls add into one insertion-ordered set. A name found in both files
 * therefore appears once, at its place from the backup set file. A file that is absent, or that
 * fails with an I/O or parse error, adds nothing; the failure is logged at debug level, and the
 * other file is still read.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.files.NetworkVolumeManager;
import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.service.locations.ProfiledUserSettingsLocation;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The network shares named as volumes in the backup set file and the profile's user settings
 * file, in that order and each once.
 */
public class LegacyNetworkVolumeManager implements NetworkVolumeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyNetworkVolumeManager.class);

    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final BackupSetLocation backupSetLocation;
    private final ProfiledUserSettingsLocation profiledUserSettingsLocation;

    public LegacyNetworkVolumeManager(FileService fileService, TreePathFactory treePathFactory, StringResource strRes,
            BackupSetLocation backupSetLocation, ProfiledUserSettingsLocation profiledUserSettingsLocation) {
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.backupSetLocation = backupSetLocation;
        this.profiledUserSettingsLocation = profiledUserSettingsLocation;
    }

    @Override
    public List<String> getNetworkVolumes() {
        // LinkedHashSet keeps first-seen order and drops repeats, so a share named in both files
        // is listed once, where the backup set file put it.
        Set<String> volumes = new LinkedHashSet<>();
        // the default set's file does not depend on the setting store
        addNetworkVolumes(backupSetLocation.resolvePath(null), volumes);
        addNetworkVolumes(profiledUserSettingsLocation.toPath(), volumes);
        return Lists.newArrayList(volumes);
    }

    private void addNetworkVolumes(Path file, Set<String> volumes) {
        // A null path or a file that does not exist is skipped silently, with no log entry.
        if (file == null || !fileService.exists(file)) {
            return;
        }
        try {
            SAXReader reader = new SAXReader();
            // Turning off external entities and external DTD loading keeps the parser from
            // fetching anything the document refers to outside itself.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The file is read into memory through the FileService and parsed from those bytes, so
            // the parser never opens the path itself.
            Element root = reader.read(new ByteArrayInputStream(fileService.readAllBytes(file))).getRootElement();
            // Only direct children of the root element named volume are looked at; deeper volume
            // elements are ignored.
            for (Element volume : root.elements("volume")) {
                // A missing name attribute becomes an empty string rather than null, so the check
                // below never receives null.
                String name = volume.attributeValue("name", "");
                // Names that NetworkPath does not accept, such as local volumes, are dropped.
                if (NetworkPath.isNetworkPath(name)) {
                    volumes.add(name);
                }
            }
        } catch (IOException | DocumentException | org.xml.sax.SAXException ex) {
            // The document is parsed in full before the loop, so a parse failure adds no volumes
            // from this file at all.
            LOGGER.debug(strRes.getString("could.not.get.backup.selection.from.disk"), ex);
        }
    }
}
