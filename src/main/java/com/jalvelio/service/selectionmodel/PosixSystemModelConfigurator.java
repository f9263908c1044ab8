package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

/**
 * Adds the fixed POSIX system exclusions, /dev and /proc, to the System layer of the layered
 * selection editor.
 */
public class PosixSystemModelConfigurator implements SelectionModelConfigurator {

   private final TreePathFactory treePathFactory;

   PosixSystemModelConfigurator(final TreePathFactory treePathFactory) {
      this.treePathFactory = treePathFactory;
   }

   @Override
   public void configure(final LayeredSelectionModelEditor editor, final IssueHandler issueHandler) {
      // Both exclusions go to the layer for Authority.System, which is fetched once and reused.
      final StandardSelectionEditor system = editor.getLayerEditor(Authority.System);
      system.excludeNode(this.treePathFactory.create(new String[]{"", "dev"}));
      system.excludeNode(this.treePathFactory.create(new String[]{"", "proc"}));
   }
}
