/*
 * Prepares the updater process on Linux by first making the JVM ignore hangup and interrupt
 * signals and then moving the process out of its current cgroup through CGroupControl. A signal
 * name the platform rejects is skipped, while any failure of the cgroup move leaves initialise as
 * a RuntimeException.
 */
package com.jalvelio.backup5.updater.linux;

import com.jalvelio.backup5.updater.linux.cgroup.CGroupControl;
import com.jalvelio.backup5.updater.services.InitialisationService;
import com.jalvelio.backup5.updater.util.Logger;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class LinuxInitialisationService implements InitialisationService {

    private final Logger _logger;

    public LinuxInitialisationService(Logger logger) {
        _logger = logger;
    }

    @Override
    public void initialise() {
        ignoreSignals();
        avoidSuicideBySystemd();
    }

    private void avoidSuicideBySystemd() {
        try {
            new CGroupControl(_logger).changeProcessCGroup();
        } catch (Exception ex) {
            // Wrapped because initialise declares no checked exceptions, so a failed move aborts
            // initialisation instead of being ignored.
            throw new RuntimeException("Could not change updater cgroup",ex);
        }
    }

    private void ignoreSignals() {
        try {
            // Each signal has its own try so that a rejected HUP still lets INT be ignored.
            Signal.handle(new Signal("HUP"), SignalHandler.SIG_IGN);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
        try {
            Signal.handle(new Signal("INT"), SignalHandler.SIG_IGN);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }
}
