/*
 * Checks that the system-state feature keeps only the writers whose metadata usage marks them as
 * system state. It also checks that the feature takes include and clear commands through the
 * selection command handler and passes the chosen writers on to the transfer model and to a VSS
 * backup. Every test works on the `feature` field. JUnit's default per-method lifecycle gives each
 * test a fresh feature, so no selection carries over between tests. Writers are built by `writer`,
 * whose metadata XML carries the usage attribute that `updateModel` reads.
 */
package com.jalvelio.service.systemstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.agentservice.services.utils.SystemStateServiceUtils;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.basic.BasicVssWriterMetadata;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** The system state on Windows: the writers whose metadata names them so, and their selection. */
class SystemStateFeatureServiceTest {
    /**
     * Random class ids, fresh each run; the tests only need the three to differ.
     */
    private static final UUID SYSTEM = UUID.randomUUID();
    private static final UUID WMI = UUID.randomUUID();
    private static final UUID SQL = UUID.randomUUID();

    /**
     * The stub reports itself supported and hands both kinds of client creation to the DISABLED
     * service; the feature's second constructor argument is left null.
     */
    private final SystemStateFeatureService feature = new SystemStateFeatureService(new VolumeShadowCopyService() {
        public String getName() {
            return "test";
        }

        public boolean isSupported() {
            return true;
        }

        public VssClient createClient(StringResource strRes) {
            return DISABLED.createClient(strRes);
        }

        public VssClient createIssueIgnoringClient() {
            return DISABLED.createIssueIgnoringClient();
        }
    }, null);

    @Test
    void featuresListTheSelectionOfTheSystemStateWriters() {
        // Two system-state usages and one USER_DATA usage, so the filter has one writer to drop.
        VssTreeModel host = new VssTreeModel(Map.of(SYSTEM, writer(SYSTEM, "BOOTABLE_SYSTEM_STATE"),
                WMI, writer(WMI, "SYSTEM_SERVICE"), SQL, writer(SQL, "USER_DATA")));
        // The SQL writer's USER_DATA usage keeps it out of the updated tree model, leaving only
        // the system and WMI class ids.
        assertEquals(Set.of(SYSTEM, WMI), feature.updateModel(host).getTreeModel().getWriterClassIds());

        // An entry of type "node" whose path is the system writer's class id as a string, which
        // matches the tree path `writer` builds for that writer.
        new SelectionCommandHandler(new TreePathFactory(false), feature).processCommand(new SelectionCommand("include", null,
                List.of(new SelectionCommand.Entry("node", new String[] {SYSTEM.toString()}))));
        assertTrue(feature.isEnabled());

        // Each `orElseThrow` fails the test if the utils, the builder result or the model is
        // absent.
        SystemStateTransferModel listed = new SystemStateServiceUtils(feature, Optional.of(host))
                .getSystemStateTransferModel().orElseThrow().build().getModel().orElseThrow();
        // The listed selection's first node of its first layer is named by the included writer's
        // class id.
        assertEquals(SYSTEM.toString(), listed.getSelectionModel().getLayers().get(0).getNodes().get(0).getName());
    }

    @Test
    void anEntryOfUnknownTypeIsRefusedAndSelectsNothing() {
        feature.updateModel(new VssTreeModel(Map.of(SYSTEM, writer(SYSTEM, "BOOTABLE_SYSTEM_STATE"))));
        // "nod" is not an entry type the handler accepts.
        ResponseEntity<?> response = new SelectionCommandHandler(new TreePathFactory(false), feature).processCommand(
                new SelectionCommand("include", null, List.of(new SelectionCommand.Entry("nod", new String[] {SYSTEM.toString()}))));
        // The handler answers 400 Bad Request and the feature stays disabled, so a refused command
        // applies no part of its entries.
        assertEquals(400, response.getStatusCode().value());
        assertFalse(feature.isEnabled());
    }

    @Test
    void backupTakesTheSelectionSnappedAtItsStartAsBootableSystemState() {
        SelectionCommandHandler selection = new SelectionCommandHandler(new TreePathFactory(false), feature);
        // The writer is included before the backup is snapped, and cleared only after the snap.
        selection.processCommand(command("include"));
        VssService service = feature.createVssService(new GenericVssToolkit(null, null));
        // The backup keeps the writer list as it stood when `snapForBackup` was called.
        VssBackupService backup = service.snapForBackup(List.of(), null);
        selection.processCommand(command("clear"));

        // The later clear does not reach the backup, which still holds the system writer and its
        // bootable flag.
        assertEquals(List.of(SYSTEM), backup.getWriterIds());
        assertTrue(backup.enableBackupBootableSystemState());
        // A size snapshot taken after the clear sees no selection, so each snapshot reflects the
        // selection at the moment it is taken.
        assertFalse(service.snapForSize(List.of()).hasSelection());
    }

    /**
     * Builds a command with the given action for the system writer's node.
     */
    private static SelectionCommand command(String action) {
        return new SelectionCommand(action, null, List.of(new SelectionCommand.Entry("node", new String[] {SYSTEM.toString()})));
    }

    private static VssTreeWriterModel writer(UUID classId, String usage) {
        // A fresh instance id for each writer; it goes into both the XML and the instance map key.
        UUID instanceId = UUID.randomUUID();
        String xml = "<WRITER_METADATA xmlns=\"x-schema:#VssWriterMetadataInfo\" version=\"1.2\"><IDENTIFICATION writerId=\""
                + classId + "\" instanceId=\"" + instanceId + "\" friendlyName=\"w\" usage=\"" + usage
                + "\" dataSource=\"OTHER\"/></WRITER_METADATA>";
        // The metadata object carries the same class and instance ids as its XML, and the XML's
        // usage is what the feature classifies by.
        BasicVssWriterMetadata metadata = new BasicVssWriterMetadata("w", classId, instanceId, 0, Optional.empty(),
                List.of(), List.of(), List.of(), xml);
        // One instance keyed by its id, placed at the tree path made from the class id string.
        return new VssTreeWriterModel(classId, Map.of(instanceId, new VssTreeWriterInstanceModel(
                new TreePathFactory(false).create(classId.toString()), metadata, List.of())));
    }
}
