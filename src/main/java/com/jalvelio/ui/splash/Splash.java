/*
 * Undecorated 300 by 240 splash window that shows the splash image through a SplashComponent and
 * reports painting to the shared SplashModel. The constructor centres the window on the stored
 * placement, or on the screen device bounds when no placement is stored. setVisible does its work
 * on the Swing event thread and starts a one-shot timer that marks the model painted after five
 * seconds.
 */
package com.jalvelio.ui.splash;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiGraphics;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Splash extends JFrame
{
   
   Splash( UiGraphics uiGraphics,
           UiImages uiImages,
           UiStyles uiStyles,
           SplashSettings settings,
           SplashModel model )
   {
      
      this.model = model;
      setUndecorated( true );
      setDefaultCloseOperation( DISPOSE_ON_CLOSE );
      getContentPane()
         .setBackground( Color.lightGray );
      setSize( new Dimension( SPLASH_WIDTH,
                              SPLASH_HEIGHT ) );
      setIconImage( uiImages.getIcon( UiImage.ICON )
                            .getImage() );
      
      Rectangle p = settings.getPlacement();
      
      final double x;
      final double y;
      
      // no stored placement: centre on the screen's device bounds
      if ( p.equals( new Rectangle() ) )
      {
         // An empty rectangle has its origin at (0,0), so the device bounds are looked up for that
         // point.
         final Rectangle db = uiGraphics.getGraphicsDeviceBounds( p.getLocation() );
         x = db.getCenterX();
         y = db.getCenterY();
      }
      else
      {
         x = p.getCenterX();
         y = p.getCenterY();
      }
      
      // Worked example: a centre of (960, 540) gives left 810 and top 420. The cast truncates
      // toward zero.
      final int left = ( int )( x - SPLASH_WIDTH / 2.0D );
      final int top = ( int )( y - SPLASH_HEIGHT / 2.0D );
      setLocation( left,
                   top );
      
      setFont( uiStyles.getSplashFont() );
      setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
      
      getContentPane()
         .add( BorderLayout.CENTER,
               new SplashComponent( uiImages.getImage( UiImage.SPLASH ),
                                    model ) );
   }
   
   @Override
   public void setVisible( final boolean visible )
   {
      
      // Showing the window and starting the timer are bundled so that both happen on the event
      // dispatch thread, which Swing requires for component calls.
      final Runnable r = () ->
      {
         super.setVisible( visible );
         // treat the splash as painted after a timeout even if no paint happened
         final Timer t = new Timer( 5000,
                                    e -> model.painted() );
         // Without setRepeats(false) the timer would call painted every five seconds.
         t.setRepeats( false );
         t.start();
      };
      
      if ( SwingUtilities.isEventDispatchThread() )
      {
         r.run();
      }
      else
      {
         SwingUtilities.invokeLater( r );
      }
   }
   
   private static final int SPLASH_WIDTH = 300;
   private static final int SPLASH_HEIGHT = 240;
   
   private final SplashModel model;
}
