/*
 * Swing action that only posts a new RestoreEvent on the injected EventBus each time it fires,
 * leaving the work to that event's subscribers.
 */
package com.jalvelio.ui.main;

import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RestoreAction extends AbstractAction {

	private final EventBus eventBus;

	@Autowired
	RestoreAction(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		eventBus.post(new RestoreEvent());
	}
}
