package com.jalvelio.ui;

import com.google.common.eventbus.EventBus;

import java.awt.EventQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UIEventService {

    private final EventBus eventBus;

    @Autowired
    public UIEventService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void post(Object event) {
        // Generally, the UI thread should not also process work.
        // Event can result in further changes to the UI with
        // listeners defined in the controllers, so we spawn
        // a thread if we are called on the UI thread.
        if (EventQueue.isDispatchThread()) {
            // Subscribers then run on this new thread, after post has returned. Events posted this
            // way have no guaranteed order.
            Thread eventPoster = new Thread(() -> {
               eventBus.post(event);
            });
            // Daemon, so a pending post does not keep the JVM alive at exit.
            eventPoster.setDaemon(true);
            eventPoster.start();
        } else {
            // Off the event dispatch thread, subscribers run on the caller's thread before post
            // returns.
            eventBus.post(event);
        }
    }

}
