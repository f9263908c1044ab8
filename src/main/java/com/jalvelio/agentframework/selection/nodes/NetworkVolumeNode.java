package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.io.File;

/**
 * A network share in the selection tree, shown under its display name and read through its URL
 * (e.g. "\\server\share").
 */
public class NetworkVolumeNode extends FileSystemNode {
    private final String url;

    public NetworkVolumeNode(SelectionNode parent, String displayName, String url) {
        super(parent, displayName, getNodeTypes(NodeFlag.NETWORK, false));
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("url is required");
        }
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public File getFile() {
        return new File(url);
    }
}
