/*
 * Saves a network model with two servers to a JSON file in a temporary directory, then moves one
 * share with NetworkFeatureService.addNetworkVolume to a path on the other server. The saved model
 * must lose only that share from the first server, keep its other share, and hold the moved share
 * beside the second server's existing one.
 */
package com.jalvelio.service.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stored network shares as the network volume dialog edits them. */
class NetworkFeatureServiceTest {

    @TempDir
    Path applicationDir;

    @Test
    void movingAShareToAnotherKnownServerKeepsTheOldServersOtherShares() throws Exception {
        TreePathFactory treePathFactory = new TreePathFactory(false);
        NetworkModelIO modelIO = new NetworkModelIO(FileService.INSTANCE, new ObjectMapper(),
                () -> applicationDir.resolve("NetworkModel.json"), treePathFactory);
        // Ids of the first server and of the share to move; both go to addNetworkVolume with the
        // new path.
        UUID fs01 = UUID.randomUUID();
        UUID data = UUID.randomUUID();
        // Start state: fs01 holds data and other, fs02 holds public.
        modelIO.save(new NetworkModel(Set.of(
                new NetworkServerModel(fs01, "fs01", Set.of(share(data, "data"), share(UUID.randomUUID(), "other"))),
                new NetworkServerModel(UUID.randomUUID(), "fs02", Set.of(share(UUID.randomUUID(), "public"))))));
        // The share's reachability is checked against a real network elsewhere; here it passes.
        NetworkTesterService reachable = new NetworkTesterService(null, StringResource.UNUSED) {
            @Override
            public void testNetworkConnection(String networkPath, Optional<CredentialsModel> credentials,
                                              IssueHandler issueHandler, boolean writeAccess) {
            }
        };
        NetworkFeatureService feature = new NetworkFeatureService(modelIO, null, null, StringResource.UNUSED,
                treePathFactory, null, null, reachable);

        // The new path names server fs02 and share data, no write access and no credentials.
        feature.addNetworkVolume(new NetworkShareTransferModel("\\\\fs02\\data", false, Optional.empty()), fs01, data);

        // Reduces the reloaded model to server name mapped to share names, so the check ignores
        // ids and set order.
        Map<String, Set<String>> stored = modelIO.load().getServers().stream().collect(Collectors.toMap(
                NetworkServerModel::getName,
                server -> server.getShares().stream().map(NetworkShareModel::getName).collect(Collectors.toSet())));
        // Still two servers: fs01 keeps other, fs02 gains data beside public.
        assertEquals(Map.of("fs01", Set.of("other"), "fs02", Set.of("public", "data")), stored);
    }

    /**
     * A share with the given id and name and every boolean flag false.
     */
    private static NetworkShareModel share(UUID id, String name) {
        return new NetworkShareModel(id, false, false, name, false);
    }
}
