/*
 * Spring component that turns a local transfer model into the local backup panel, building its
 * computer tree through the service.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.local.LocalTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiLocalBackupSourceFactory {

	private final FilesUiLocalBackupPanel view;
	private final FilesUiLocalBackupService service;

	@Autowired
	public FilesUiLocalBackupSourceFactory(final FilesUiLocalBackupPanel view, final FilesUiLocalBackupService service) {
		this.view = view;
		this.service = service;
	}

	/**
	 * Each call builds a new tree but returns the same panel instance, replacing the model it
	 * shows.
	 */
	public FilesUiPanel create(final LocalTransferModel m) {
		final FilesUiComputer model = service.getComputer(m);
		view.setModel(model);
		return view;
	}

}
