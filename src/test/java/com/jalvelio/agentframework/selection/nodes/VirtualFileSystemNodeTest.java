/*
 * Builds one tree for all tests: a computer node holding the root volume and a virtual node that
 * shows a temporary folder as Documents. The tests check that the virtual node and a file inside
 * it resolve their peers to the folder's real path.
 */
package com.jalvelio.agentframework.selection.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A folder shown under the computer by another name, such as the user's documents. */
class VirtualFileSystemNodeTest {

    @TempDir
    static Path docs;

    private static ComputerNode computer;
    private static VirtualFileSystemNode virtual;

    @BeforeAll
    static void setUpTree() throws IOException {
        // Volume names are checked against the local system through the core factory.
        BackupCoreFactory.getUserSettingsManager();
        Files.write(docs.resolve("a.txt"), new byte[] {1});
        computer = new ComputerNode(null);
        computer.addChildren(NodeFactory.getInstance().createVolumeNode(computer, new File("/")));
        virtual = NodeFactory.getInstance().createVirtualFileSystemNode(computer, "Documents", docs.toFile(), false);
        computer.addChildren(virtual);
    }

    @Test
    void thePeerIsTheFolderUnderItsVolume() {
        assertEquals(docs.toString(), virtual.getPeer(true).getQualifiedName());
    }

    @Test
    void aFileShownInsideHasItsPeerUnderTheVolume() {
        // The file is created only as a child of the virtual node. Its peer must map the name onto
        // the real folder's path.
        FileSystemNode file = new FileSystemNode(virtual, "a.txt");

        assertEquals(docs.resolve("a.txt").toString(), file.getPeer(true).getQualifiedName());
    }
}
