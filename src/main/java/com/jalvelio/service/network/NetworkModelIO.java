package com.jalvelio.service.network;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Reads and writes the network model (NetworkModel.json). A model of the first version, a plain
 * list of share paths, is turned into servers and shares when read, and saved in that form.
 */
public class NetworkModelIO {
    private static final int CURRENT_VERSION = 2;

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final Supplier<Path> modelPath;
    private final TreePathFactory treePathFactory;

    public NetworkModelIO(FileService fileService, ObjectMapper objectMapper, Supplier<Path> modelPath,
                          TreePathFactory treePathFactory) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.modelPath = modelPath;
        this.treePathFactory = treePathFactory;
    }

    /**
     * Without a model file the model is empty.
     */
    public NetworkModel load() throws IOException {
        Path path = modelPath.get();
        if (!fileService.exists(path)) {
            return new NetworkModel();
        }
        NetworkModel model = objectMapper.readValue(fileService.readAllBytes(path), NetworkModel.class);
        if (model.getVersion() < CURRENT_VERSION) {
            model = upgrade(model);
            save(model);
        }
        return model;
    }

    public void save(NetworkModel model) throws IOException {
        fileService.write(modelPath.get(), toBytes(model));
    }

    public byte[] toBytes(NetworkModel model) throws IOException {
        return objectMapper.writeValueAsBytes(model);
    }

    /**
     * Each share path (\\server\share) of the old model becomes a share of its server, with the
     * default share settings; the servers it already has are kept.
     */
    private NetworkModel upgrade(NetworkModel model) {
        Map<String, Set<NetworkShareModel>> sharesByServer = new LinkedHashMap<>();
        for (String volume : model.getVolumes()) {
            NetworkPath share = NetworkPath.toNetworkSharePath(treePathFactory, volume);
            sharesByServer.computeIfAbsent(share.getServerName(), server -> Sets.newHashSet())
                    .add(new NetworkShareModel(UUID.randomUUID(), false, false, share.getShareName(), false));
        }
        Set<NetworkServerModel> servers = Sets.newHashSet(model.getServers());
        sharesByServer.forEach((server, shares) -> servers.add(new NetworkServerModel(UUID.randomUUID(), server, shares)));
        return new NetworkModel(servers);
    }
}
