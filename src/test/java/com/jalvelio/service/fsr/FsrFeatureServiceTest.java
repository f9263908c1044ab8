/*
 * Wires an FsrFeatureService to a VSS client proxy that reports two writers, and to a model file
 * under a temporary application directory. Enabling full system backup through the controller must
 * then show in the transfer model that FsrServiceUtils lists and in the model loaded again through
 * modelIO. The backup snap must have a selection, ask for a bootable system state and, once
 * initialised, hold the ASR writer alone.
 */
package com.jalvelio.service.fsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.agentservice.services.utils.FsrServiceUtils;
import com.jalvelio.agentservice.web.fsr.FullSystemBackupController;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Full system recovery on Windows: the toggle, /features and the backup read one model. */
class FsrFeatureServiceTest {
    /**
     * Class ids taken from FsrWriterInfo: the ASR writer and the first entry of the writers to
     * exclude.
     */
    private static final UUID ASR = FsrWriterInfo.getAsrWriterID();
    private static final UUID PERFORMANCE = FsrWriterInfo.getWriterIDsToExclude().get(0);

    @TempDir
    Path applicationDir;

    @Test
    void toggleReachesFeaturesAndTheBackup() throws Exception {
        TreePathFactory treePathFactory = new TreePathFactory(false);
        ObjectMapper objectMapper = new ObjectMapper();
        Map<UUID, VssTreeWriterModel> writers = new HashMap<>();
        // FSR takes every scanned writer but the ones it excludes; only the class ids are read.
        writers.put(ASR, null);
        writers.put(PERFORMANCE, null);
        // The proxy answers getWriterModel with a tree of the two writers and returns null for
        // every other VssClient method.
        VssClient client = (VssClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VssClient.class},
                (proxy, method, args) -> method.getName().equals("getWriterModel") ? new VssTreeModel(writers) : null);
        // One FsrModelIO instance serves the model editor's start state, the controller's save and
        // the later reload.
        FsrModelIO modelIO = new FsrModelIO(FileService.INSTANCE, () -> applicationDir, objectMapper);
        FsrFeatureService feature = new FsrFeatureService(StringResource.UNUSED, treePathFactory,
                new FsrSelections(treePathFactory), new GenericVssToolkit(StringResource.UNUSED, new VolumeShadowCopyService() {
                    public String getName() {
                        return "test";
                    }

                    public boolean isSupported() {
                        return true;
                    }

                    public VssClient createClient(StringResource strRes) {
                        return client;
                    }

                    public VssClient createIssueIgnoringClient() {
                        return client;
                    }
                }), modelIO, new FsrModelEditor(modelIO.loadApplicationModel()), new FsrMetaLookup(objectMapper, treePathFactory));

        // Turns the feature on through the controller, which saves through the same modelIO.
        new FullSystemBackupController(feature, modelIO).setFullSystemBackupModel(new FsrTransferModel(true));

        // The listed transfer model has to be present and built with a model, and that model must
        // report enabled.
        FsrTransferModel listed = new FsrServiceUtils(feature, null, Optional.empty()).getFsrTransferModel()
                .orElseThrow().build().getModel().orElseThrow();
        assertTrue(listed.isEnabled());
        assertTrue(modelIO.loadApplicationModel().isEnabled());

        // Snap for backup with an empty list and a null second argument.
        VssBackupService snap = feature.snapForBackup(List.of(), null);
        assertTrue(snap.hasSelection());
        assertTrue(snap.enableBackupBootableSystemState());
        // initialise runs before the writer ids are read; the ids must then be the ASR id alone,
        // with the excluded writer left out.
        snap.initialise();
        assertEquals(Set.of(ASR), Set.copyOf(snap.getWriterIds()));
    }
}
