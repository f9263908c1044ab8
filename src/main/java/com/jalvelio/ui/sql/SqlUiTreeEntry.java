/*
 * A node of the SQL selection tree. It offers parent and child navigation, a path, a rule,
 * selection actions applied locally, and visitor dispatch through accept.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;

interface SqlUiTreeEntry
{
   SqlUiTreeEntry getParent();
   
   void resetState();
   
   boolean isLeaf();
   
   TreePath getPath();
   
   TreeUiRule getRule();
   
   void include();
   
   void exclude();
   
   void remove();

   boolean isClearSupported();
   
   void clear();

   List<? extends SqlUiTreeEntry> getChildren();

   void forget(SqlUiTreeEntry sqlUiTreeEntry);

   void treeAttach(SqlUiTreeEntry parent, SqlUiTreeCallback callback);
   
   void accept(SqlUiTreeEntryVisitor sqlUiTreeEntryVisitor);
}
