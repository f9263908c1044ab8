/*
 * Shared contract of the backup and restore controllers, covering model loading, selection
 * commands on tree entries, the VSS warning and the context menu.
 */
package com.jalvelio.ui.sql;

import java.util.Optional;

interface SqlUiServerController
{
   void setView(SqlUiView view);
   
   void init(Optional<SqlUiServer> model);
   
   void loadModel();

   boolean isForgetSupported();
   
   boolean mayForget(SqlUiTreeEntry entry);
   
   void include(SqlUiTreeEntry entry);

   void exclude(SqlUiTreeEntry entry);

   void remove(SqlUiTreeEntry entry);
   
   void clear(SqlUiTreeEntry entry);
   
   void forget(SqlUiTreeEntry entry);
   
   void checkFileVssEnabled();

   void showContextMenu(int x, int y, SqlUiTreeEntry entry);
}
