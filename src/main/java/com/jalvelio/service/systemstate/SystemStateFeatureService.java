package com.jalvelio.service.systemstate;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.features.VssWriterSelectionFeature;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * The Windows system state: the VSS writers whose data is part of the bootable system state or of
 * a system service, as VSS tells requesters to pick them, selected for backup. Its backups are
 * bootable system state backups.
 */
@Component("systemStateFeature")
@Conditional(WindowsCondition.class)
public class SystemStateFeatureService extends VssWriterSelectionFeature<SystemStateTransferModel> implements SystemStateFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateFeatureService.class);

    private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newFactory();
    /** The usages, as the writer metadata document names them, that make a writer system state. */
    private static final Set<String> SYSTEM_STATE_USAGES = ImmutableSet.of("BOOTABLE_SYSTEM_STATE", "SYSTEM_SERVICE");

    @Autowired
    public SystemStateFeatureService(VolumeShadowCopyService volumeShadowCopyService, StringResource strRes) {
        super(volumeShadowCopyService, strRes, "ui.system.state", true);
    }

    /** The system state writers are Windows' own, so they run whenever VSS does. */
    @Override
    public boolean isRunning() {
        return isSupported();
    }

    @Override
    protected VssTreeModel select(VssTreeModel treeModel) {
        ImmutableMap.Builder<UUID, VssTreeWriterModel> writers = ImmutableMap.builder();
        for (VssTreeWriterModel writer : treeModel.getWriters()) {
            if (writer.getInstances().stream().anyMatch(instance -> isSystemStateWriter(instance.getMetadata()))) {
                writers.put(writer.getClassId(), writer);
            }
        }
        return new VssTreeModel(writers.build());
    }

    /**
     * Reads the usage from the identification of the writer's metadata document, the first element
     * in it; a writer without a readable document is not counted.
     */
    private static boolean isSystemStateWriter(VssWriterMetadata metadata) {
        String xml = metadata.saveAsXML();
        if (Strings.isNullOrEmpty(xml)) {
            return false;
        }
        try {
            XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(new StringReader(xml));
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT && "IDENTIFICATION".equals(reader.getLocalName())) {
                        return SYSTEM_STATE_USAGES.contains(reader.getAttributeValue(null, "usage"));
                    }
                }
                return false;
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            LOGGER.warn("could not read the usage of writer {}", metadata.getName(), e);
            return false;
        }
    }

    @Override
    public SystemStateModel updateModel() {
        return updateModel(discoverWriters(VssBackupSpec.discoverAll()));
    }

    @Override
    public SystemStateModel updateModel(VssTreeModel vssTreeModel) {
        return new SystemStateModel(updateTree(vssTreeModel), getSelectionModel());
    }

    @Override
    public SystemStateTransferModel createTransferModel(SystemStateModel model) {
        return new SystemStateTransferModel(model.getSelectionModel());
    }

    @Override
    public Optional<SystemStateTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        return isInBackup(backupInfo) ? Optional.of(new SystemStateTransferModel(new SelectionModel())) : Optional.empty();
    }
}
