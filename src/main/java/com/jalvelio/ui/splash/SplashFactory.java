/*
 * Spring component that builds a new Splash from its injected UI helpers and registers it with the
 * shared SplashModel. The model can then hand the window out later through release.
 */
package com.jalvelio.ui.splash;

import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiGraphics;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SplashFactory
{
   
   @Autowired
   public SplashFactory( UiGraphics uiGraphics,
                         UiImages uiImages,
                         UiStyles uiStyles,
                         SplashSettings settings,
                         SplashModel model )
   {
      
      this.uiGraphics = uiGraphics;
      this.uiImages = uiImages;
      this.uiStyles = uiStyles;
      this.settings = settings;
      this.model = model;
   }
   
   public Splash create()
   {
      
      // Each call builds a new window.
      final Splash splash = new Splash( uiGraphics,
                                        uiImages,
                                        uiStyles,
                                        settings,
                                        model );
      // Registering replaces any splash the model still held, so release returns only the most
      // recently created one.
      model.created( splash );
      return splash;
   }
   
   private final UiGraphics uiGraphics;
   private final UiImages uiImages;
   private final UiStyles uiStyles;
   private final SplashSettings settings;
   private final SplashModel model;
}
