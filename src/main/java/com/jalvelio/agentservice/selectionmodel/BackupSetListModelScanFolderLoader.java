/*
 * Scans a folder for backup-set files and builds a BackupSetListModel from id to file. Each file
 * the FileService lists under the folder with the name backupset.xml, in any case, is read and
 * parsed through BackupSetXmlLoader to get the root's guid and name. Files that cannot be read,
 * that do not parse, or that have no guid are skipped. A duplicate name or id keeps whichever file
 * came first in listing order. A root with no name is accepted only for the default id and is
 * given the default name.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.common.file.FileService;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSetListModelScanFolderLoader {

    private static final Logger log = LoggerFactory.getLogger(BackupSetListModelScanFolderLoader.class);
    private final FileService fileService;
    private final UUID defaultId;
    /**
     * Name given to the default set when its root has no name attribute.
     */
    private final String defaultBackupSetName;
    private final File folder;

    BackupSetListModelScanFolderLoader(FileService fileService, UUID defaultId, String defaultBackupSetName, File folder) {
        this.fileService = fileService;
        this.defaultId = defaultId;
        this.defaultBackupSetName = defaultBackupSetName;
        this.folder = folder;
    }

    public BackupSetListModel load() {
        Preconditions.checkNotNull(this.folder, "folder null");

        Iterable<File> backupSetFiles = this.fileService.listFiles(folder, (dir, name) -> name.equalsIgnoreCase("backupset.xml"));

        Map<UUID, File> backupSetIdFileMap = new HashMap<>();
        // Used only to detect duplicate names; the returned model keeps just id to file.
        Map<String, UUID> backupSetNameIdMap = new HashMap<>();
        for (File backupSetFile : backupSetFiles) {
            try {
                log.debug("Processing backup set file: '{}'", backupSetFile.getName());

                byte[] bytes = fileService.readAllBytes(backupSetFile);
                // A parse error inside the loader comes back as an empty Optional, so the file is
                // skipped here without an error of its own.
                Optional<BackupSetInfo> infoOptional = loadBackupSetID(Optional.of(bytes));

                if (infoOptional.isPresent()) {
                    BackupSetInfo backupSetInfo = infoOptional.get();

                    // The name is checked before the id, so a file duplicating both logs only the
                    // name message.
                    if (backupSetNameIdMap.containsKey(backupSetInfo.getName())) {
                        log.error("Duplicate backup set found: Name '{}' already exists.", backupSetInfo.getName());
                        continue;
                    }
                    if (backupSetIdFileMap.containsKey(backupSetInfo.getId())) {
                        log.error("Duplicate backup set found: Id '{}' already exists.", backupSetInfo.getId().toString());
                        continue;
                    }

                    backupSetIdFileMap.put(backupSetInfo.getId(), backupSetFile);
                    backupSetNameIdMap.put(backupSetInfo.getName(), backupSetInfo.getId());
                }
            } catch (IOException e) {
                log.error("Error reading file: " + backupSetFile, e);
            }
        }

        return new BackupSetListModel(backupSetIdFileMap);
    }


    private Optional<BackupSetInfo> loadBackupSetID(Optional<byte[]> backupSetContent) {
        BackupSetXmlLoader<Optional<BackupSetInfo>> loader = new BackupSetXmlLoader<>(backupSetContent);
        Function<Element, Optional<BackupSetInfo>> function = (rootElement) -> {
            if (rootElement == null) {
                return Optional.empty();
            }

            // The "" default makes a missing guid and an empty guid behave the same. This includes
            // the empty selection the loader substitutes for sets that are too new.
            String idText = rootElement.attributeValue("guid", "");
            if (Strings.isNullOrEmpty(idText)) {
                return Optional.empty();
            }
            UUID id = UUID.fromString(idText);

            String name = rootElement.attributeValue("name", "");
            if (Strings.isNullOrEmpty(name)) {
                // An unnamed set must carry the default id. It is then reported with that id and
                // the default name.
                Preconditions.checkState(this.defaultId.equals(id), "name must be specified for non-default backup set");
                return Optional.of(new BackupSetInfo(this.defaultId, this.defaultBackupSetName));
            }

            return Optional.of(new BackupSetInfo(id, name));
        };
        return loader.load(function, Optional.empty());
    }

    private static class BackupSetInfo {
        private final UUID id;
        private final String name;

        BackupSetInfo(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        UUID getId() {
            return id;
        }

        String getName() {
            return name;
        }
    }

}
