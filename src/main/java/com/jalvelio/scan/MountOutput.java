package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Output side of a mount that builds the tree under a root from TreePaths. The overwrite flag
 * given to each create method is separate from the replace flag later passed to the returned
 * output's create or createWriter.
 */
public interface MountOutput {

     /**
      * Prepares the output for the root of the structure.
      * @param rootPath the root path of the output structure.
      */
     void createRoot(TreePath rootPath) throws IOException;

     /**
      * Gets the actual IO path for a given path in the output tree structure.
      * @param path the input path
      * @return the actual IO path.
      */
     Path getOutputPath(TreePath path);

     /**
      * Creates output for a given item path.
      * @param path the item path.
      * @return a new output instance for the item at the given path.
      */
     ItemOutput createItem(TreePath path, long changeTime, String physicalPath, long size, ExtraMap extra, boolean overwrite);

     /**
      * Creates a node in the output structure.
      * @param path the path to the node.
      * @return the output instance.
      */
     NodeOutput createNode(TreePath path, TreePath physicalPath, long changeTime, ExtraMap extra, boolean overwrite);

     /**
      * Creates an item link in the output structure.
      * @param linkPath the path of the link.
      * @return the output instance.
      */
     LinkOutput createItemLink(TreePath linkPath, long changeTime, ExtraMap extra, boolean overwrite);

     /**
      * Creates a node link in the output structure.
      * @param linkPath the path of the link.
      * @return the output instance.
      */
     LinkOutput createNodeLink(TreePath linkPath, long changeTime, ExtraMap extra, boolean overwrite);

}
