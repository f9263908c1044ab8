/*
 * One visit overload per leaf class; a leaf's accept calling visit(this) picks the overload at
 * compile time from that leaf's own class.
 */
package com.jalvelio.dto.files;

public interface LeafVisitor {

    void visit(LeafItem leafItem);

    void visit(LeafNode leafNode);

    void visit(LeafMount leafMount);

    void visit(LeafLocalVolume leafLogicalDrive);

    void visit(LeafSpecialVolume leafSpecialVolume);

    void visit(LeafNetworkVolume leafNetworkVolume);

    void visit(LeafItemDeleted leafItemDeleted);
}
