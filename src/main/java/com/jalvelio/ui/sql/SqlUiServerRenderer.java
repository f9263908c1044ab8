/*
 * Renders a SQL server node in a Swing tree with its icon and a localized name, followed by a
 * localized reason in parentheses when the server has an error. Servers with errors are drawn in
 * grey tones.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class SqlUiServerRenderer extends DefaultTreeCellRenderer
{
   private final StringResource strRes;
   private final UiImages uiImages;

   SqlUiServerRenderer(StringResource strRes, UiImages uiImages)
   {
      this.strRes = strRes;
      this.uiImages = uiImages;
   }
   
   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
         boolean leaf, int row, boolean hasFocus)
   {
      // Valid only for server nodes; any other value fails this cast with ClassCastException.
      SqlUiServer server = (SqlUiServer) value;
      
      ImageIcon icon = getServerIcon(server);
      // The same icon is used whether the node is expanded or collapsed.
      setOpenIcon(icon);
      setClosedIcon(icon);
      
      String text = strRes.getString("ui.sql.node.name");
      if (server.getError().isPresent()) {
         String errorMsg;
         switch (server.getError().get()) {
         // OFFLINE gets its own message and every other error kind shares the unknown-error text.
         // An offline server therefore shows the node name followed by the offline message in
         // parentheses.
         case OFFLINE:
            errorMsg = strRes.getString("ui.sql.server.offline");
            break;
         default:
            errorMsg = strRes.getString("ui.sql.server.error.unknown");
            break;
         }
         text += " (" + errorMsg + ")";
      }
      
      // The built text replaces the value and leaf is forced to false.
      Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, false, row, hasFocus);
      
      // Set after super, which applies its own foreground: selected rows get white, or light grey
      // with an error; other rows get black, or grey with an error.
      if (selected) {
         component.setForeground(server.getError().isPresent() ? Color.lightGray : Color.white);
      } else {
         component.setForeground(server.getError().isPresent() ? Color.gray : Color.black);         
      } 
      
      return component;
   }
   
   private ImageIcon getServerIcon(SqlUiServer server)
   {
      return uiImages.getIcon(server.getIcon());
   }
   
}
