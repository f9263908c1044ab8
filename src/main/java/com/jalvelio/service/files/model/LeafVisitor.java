package com.jalvelio.service.files.model;

/**
 * One overload per leaf type; each leaf's accept passes itself.
 */
public interface LeafVisitor {

    void visit(LeafItem leafItem);

    void visit(LeafNode leafNode);

    void visit(LeafLocalVolume leafLocalVolume);

    void visit(LeafSpecialVolume leafSpecialVolume);

    void visit(LeafNetworkVolume leafNetworkVolume);
}
