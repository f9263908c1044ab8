/*
 * Picks the tree cell renderer for an entry. Passing it to an entry's accept calls one visit
 * overload, which stores the matching renderer for getRenderer to return.
 */
package com.jalvelio.ui.sql;

import javax.swing.tree.TreeCellRenderer;

class SqlUiTreeEntryRendererVisitor implements SqlUiTreeEntryVisitor
{
   private final SqlUiServerRenderer serverRenderer;
   private final SqlUiInstanceRenderer instanceRenderer;
   private final SqlUiDatabaseRenderer databaseRenderer;
   
   private TreeCellRenderer renderer;

   SqlUiTreeEntryRendererVisitor(SqlUiServerRenderer serverRenderer,
                                 SqlUiInstanceRenderer instanceRenderer,
                                 SqlUiDatabaseRenderer databaseRenderer)
   {
      this.serverRenderer = serverRenderer;
      this.instanceRenderer = instanceRenderer;
      this.databaseRenderer = databaseRenderer;
   }

   public TreeCellRenderer getRenderer()
   {
      // Null until the first visit; after that it holds the renderer chosen by the most recent
      // visit.
      return renderer;
   }
   
   @Override
   public void visit(SqlUiServer server)
   {
      renderer = serverRenderer;
   }

   @Override
   public void visit(SqlUiInstance instance)
   {
      renderer = instanceRenderer;
   }

   @Override
   public void visit(SqlUiDatabase database)
   {
      renderer = databaseRenderer;
   }
}
