/*
 * Spring component that turns a network transfer model into the network backup panel, building its
 * tree through the service.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.networks.NetworkTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiNetworkBackupSourceFactory {

	private final FilesUiNetworkBackupPanel view;
	private final FilesUiNetworkBackupService service;

	@Autowired
	public FilesUiNetworkBackupSourceFactory(final FilesUiNetworkBackupPanel view, final FilesUiNetworkBackupService service) {
		this.view = view;
		this.service = service;
	}

	/**
	 * Each call builds a new network tree but returns the same panel instance, replacing the model
	 * it shows.
	 */
	public FilesUiPanel create(final NetworkTransferModel m) {
		final FilesUiNetwork model = service.getNetwork(m);
		view.setModel(model);
		return view;
	}

}
