/*
 * Supplies the launch option that says whether the splash is shown.
 */
package com.jalvelio.ui.splash;

public interface SplashArguments
{
   
   boolean isSplashShown();
}
