/*
 * Double dispatch over server, instance and database tree entries.
 */
package com.jalvelio.ui.sql;

interface SqlUiTreeEntryVisitor
{
   void visit(SqlUiServer server);
   
   void visit(SqlUiInstance instance);
   
   void visit(SqlUiDatabase database);
}
