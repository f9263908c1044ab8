/*
 * Makes the process ignore HUP, INT and TERM, so that a hangup, an interrupt or a termination
 * signal does not end the JVM.
 */
package com.jalvelio.backup5.updater.osx;

import com.jalvelio.backup5.updater.services.InitialisationService;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class OsxInitialisationService implements InitialisationService
{
    @Override
    public void initialise()
    {
        // Each signal is set in its own try, so an IllegalArgumentException for one signal name
        // does not skip the others.
        try
        {
            Signal.handle(new Signal("HUP"), SignalHandler.SIG_IGN);
        }
        catch (IllegalArgumentException ignored)
        {
        }

        try
        {
            Signal.handle(new Signal("INT"), SignalHandler.SIG_IGN);
        }
        catch (IllegalArgumentException ignored)
        {
        }

        try
        {
            Signal.handle(new Signal("TERM"), SignalHandler.SIG_IGN);
        }
        catch (IllegalArgumentException ignored)
        {
        }
    }
}
