/*
 * Component that draws the splash image at its top-left corner and tells the model it has painted.
 */
package com.jalvelio.ui.splash;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

class SplashComponent extends Component
{
   
   SplashComponent( final Image image,
                    final SplashModel model )
   {
      
      this.image = image;
      this.model = model;
   }
   
   @Override
   public void paint( final Graphics g )
   {
      
      // The model is marked painted before the null check, so a missing image still counts as
      // painted.
      model.painted();
      if ( image == null )
      {
         return;
      }
      g.drawImage( image,
                   0,
                   0,
                   null );
   }
   
   private final Image image;
   private final SplashModel model;
}
