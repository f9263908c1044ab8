/*
 * Checks which entries FilesUiFilesLoaderService keeps for one node, depending on the node's type.
 * The listed helper builds a node at path "", "data" and a requester that answers with nested
 * Nodes whose innermost one holds the given leaves. It returns the names of the entries the loader
 * pairs with that node. The test then feeds the same folder, file and special-volume leaves to
 * folder, link and special nodes and compares the names each keeps.
 */
package com.jalvelio.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.files.Leaf;
import com.jalvelio.dto.files.LeafItem;
import com.jalvelio.dto.files.LeafNode;
import com.jalvelio.dto.files.LeafSpecialVolume;
import com.jalvelio.dto.files.Node;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class FilesUiFilesLoaderServiceTest {

    private final TreePathFactory paths = new TreePathFactory(false);

    /** The names listed under a node of the given type whose listing holds the given leaves. */
    private List<String> listed(FilesUiNode.Type type, Leaf... leaves) {
        FilesUiNode node = new FilesUiNode(OptionalInt.empty(), paths.create("", "data"), OptionalLong.empty(),
                null, null, type, Optional.empty());
        FilesUiFilesRequester requester = new FilesUiFilesRequester() {
            @Override
            public boolean isReadOnly() {
                return false;
            }

            @Override
            public Node request(OptionalInt id, TreePath nodePath) {
                // Rooted above the target: one nested node per path element.
                return new Node("", new Node("", new Node("data", null, Arrays.asList(leaves)), null), null);
            }
        };
        // load returns one pair per node streamed in. With a single node, the right side of pair 0
        // is its loaded entries, mapped here to their path names.
        return new FilesUiFilesLoaderService(null).load(requester, Stream.of(node)).get(0).getRight().stream()
                .map(entry -> entry.getPath().getName()).collect(Collectors.toList());
    }

    @Test
    void eachNodeListsOnlyWhatItsOwnTypeAllows() {
        Leaf folder = new LeafNode(OptionalInt.of(1), "sub", false, OptionalLong.empty(), OptionalLong.empty(), null);
        Leaf file = new LeafItem("a.txt", false, OptionalLong.of(1), OptionalLong.empty(), OptionalLong.empty(), null, null);
        Leaf special = new LeafSpecialVolume("\\\\?\\Volume{1}", null);

        // A folder keeps the subfolder and the file in listing order and drops the special volume.
        assertEquals(Arrays.asList("sub", "a.txt"), listed(FilesUiNode.Type.FOLDER, folder, file, special));
        // A link keeps nothing, even with a folder and a file in its listing.
        assertEquals(Arrays.asList(), listed(FilesUiNode.Type.LINK, folder, file));
        // A special node keeps all three and puts the special volume first, although it came last
        // in the listing.
        assertEquals(Arrays.asList("\\\\?\\Volume{1}", "sub", "a.txt"), listed(FilesUiNode.Type.SPECIAL, folder, file, special));
    }
}
