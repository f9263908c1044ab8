/*
 * Shared splash state made of two parts. The painted flag starts true when the splash is not
 * shown. The current window is handed out once by release.
 */
package com.jalvelio.ui.splash;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SplashModel
{
   
   @Autowired
   public SplashModel( final SplashArguments arguments )
   {
      
      painted = !arguments.isSplashShown();
   }
   
   void created( final Splash splash )
   {
      
      this.splash.set( splash );
   }
   
   public boolean isPainted()
   {
      
      return painted;
   }
   
   void painted()
   {
      
      painted = true;
   }
   
   public Splash release()
   {
      
      // getAndSet clears the reference, so a second call returns null.
      return splash.getAndSet( null );
   }
   
   private final AtomicReference<Splash> splash = new AtomicReference<>();
   private volatile boolean painted;
}
