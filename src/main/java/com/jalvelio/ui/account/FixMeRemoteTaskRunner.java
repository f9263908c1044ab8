/*
 * A callback contract: run receives a message, a parent component, a starter whose start returns a
 * String, and a handler with a done method.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.UiText;

import java.awt.Component;

public interface FixMeRemoteTaskRunner
{
    public void run(UiText message, Component parent, TaskStarter starter, TaskHandler handler);
    
    public interface TaskHandler{
        public void done();
    }
    
    public interface TaskStarter{
        public String start();
    }
}
