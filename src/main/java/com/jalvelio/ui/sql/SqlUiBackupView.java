/*
 * SQL view bean for backup that differs from SqlUiView only in being given the server backup
 * controller. All of its behaviour comes from the superclass.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings( "unused" )
public class SqlUiBackupView extends SqlUiView
{
   
   /**
    * Passes every dependency unchanged to the SqlUiView constructor.
    */
   @Autowired
   public SqlUiBackupView( final StringResource strRes,
                           final UiStyles styles,
                           final UiImages uiImages,
                           final UiPreconditions uiPreconditions,
                           final SqlUiServerBackupController controller )
   {
      
      super( strRes,
             styles,
             uiImages,
             uiPreconditions,
             controller );
   }
}
