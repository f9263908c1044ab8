/*
 * Checks that a FilesUiNetwork reports, from getChildren, a child handed to insert before its
 * children were ever read.
 */
package com.jalvelio.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePathFactory;

import java.util.Collections;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class FilesUiContainerTest {

    private final TreePathFactory paths = new TreePathFactory(false);

    @Test
    void aNetworkPathAddedBeforeTheNetworkWasExpandedIsShown() {
        FilesUiNetwork network = new FilesUiNetwork(paths.create(), null, null, null);
        FilesUiNode share = new FilesUiNode(OptionalInt.empty(), paths.create("\\\\server\\share"), OptionalLong.empty(),
                null, null, FilesUiNode.Type.NETWORK, Optional.empty());

        // No getChildren call comes before the insert, so the assertion below is the first read of
        // the child list.
        network.insert(share);

        assertEquals(Collections.singletonList(share), network.getChildren());
    }
}
