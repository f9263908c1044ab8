/*
 * Prepares the SQL view for a transfer model by giving it the server data the backup service
 * builds, then returns that same view.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.dto.sql.SqlTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiBackupSourceFactory
{
   
   @Autowired
   public SqlUiBackupSourceFactory( SqlUiView view,
                                    SqlUiServerBackupService service )
   {
      
      this.view = view;
      this.service = service;
   }
   
   public SqlUiView create( SqlTransferModel model )
   {
      
      // Every call reconfigures one shared view instance, so a view returned earlier changes too.
      view.setModel( service.getSqlUiServer( model ) );
      return view;
   }
   
   private final SqlUiView view;
   private final SqlUiServerBackupService service;
}
