/*
 * Builds tree paths for writers and their components. A writer path has a single element, the
 * string form of the writer class id. Every component overload resolves the writer path first and
 * then hands off to the static method, which appends the logical path elements and then the name.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterId;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.google.common.base.Splitter;

import java.util.Optional;
import java.util.UUID;

public class ComponentPathSupport {
  private final TreePathFactory treePathFactory;

  public ComponentPathSupport(TreePathFactory treePathFactory) {
    this.treePathFactory = treePathFactory;
  }

  public TreePath getWriterPath(UUID writerClassId) {
    return treePathFactory.create(writerClassId.toString());
  }

  public TreePath getWriterPath(VssWriterId writer) {
    return getWriterPath(writer.getClassId());
  }

  public TreePath getWriterPath(VssWriterMetadata writer) {
    return getWriterPath(writer.getClassId());
  }

  public TreePath getComponentPath(VssWriterComponentId component) {
    TreePath writerPath = getWriterPath(component.getWriterId());
    return getComponentPath(
        writerPath, component.getLogicalPath(), component.getName());
  }

  public TreePath getComponentPath(
      TreePath writerPath,
      VssWriterMetadataComponent component
  ) {
    return getComponentPath(
        writerPath, component.getLogicalPath(), component.getName());
  }

  public static TreePath getComponentPath(
      TreePath writerPath,
      Optional<String> logicalPath,
      String name
  ) {
    TreePath componentPath = writerPath;
    if (logicalPath.isPresent()) {
      // Guava's Splitter keeps empty strings, so writer path W with logical path "a\b" and name
      // "c" gives W/a/b/c, while a present but empty logical path adds one empty element before
      // the name.
      for (String logicalPathElement : Splitter.on('\\').split(logicalPath.get())) {
        componentPath = componentPath.append(logicalPathElement);
      }
    }
    // When the logical path is absent, the name follows the writer path directly.
    componentPath = componentPath.append(name);
    return componentPath;
  }
}
