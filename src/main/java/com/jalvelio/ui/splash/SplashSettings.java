/*
 * Supplies the stored splash placement. Splash treats an empty rectangle as meaning none is
 * stored.
 */
package com.jalvelio.ui.splash;

import java.awt.Rectangle;

public interface SplashSettings
{
   
   Rectangle getPlacement();
}
