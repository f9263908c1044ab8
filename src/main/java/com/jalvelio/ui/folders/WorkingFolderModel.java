/*
 * Holds one folder path, which can be replaced, and a fixed flag saying whether that setting is
 * profiled.
 */
package com.jalvelio.ui.folders;

public class WorkingFolderModel {

	private String path;

	private boolean profiled;

	WorkingFolderModel(String path, boolean profiled) {

		this.path = path;
		this.profiled = profiled;
	}

	public String getPath() {

		return path;
	}

	public void setPath(String path) {

		this.path = path;
	}

	public boolean isProfiled() {

		return profiled;
	}
}
