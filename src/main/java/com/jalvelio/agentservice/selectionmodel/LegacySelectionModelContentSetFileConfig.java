/*
 * Supplies the file locations a selection model content set reads. The filters file comes from the
 * injected FilterModelPath, while the install directory and every other file are looked up through
 * Files by AppFile constant.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.service.filters.FilterModelPath;
import com.jalvelio.service.selectionmodel.SelectionModelContentSetFileConfig;

import java.io.File;

public class LegacySelectionModelContentSetFileConfig implements SelectionModelContentSetFileConfig
{
	/**
	 * This is the only source of the filters path; all other paths come from Files.
	 */
	private final FilterModelPath filterModelPath;

	public LegacySelectionModelContentSetFileConfig(
			FilterModelPath filterModelPath)
	{
		this.filterModelPath = filterModelPath;
	}

	@Override
	public File getInstallDir()
	{
		return Files.getInstallDir();
	}

	@Override
	public File getFiltersFile()
	{
		// The path is resolved on each call, so it follows whatever FilterModelPath returns at
		// that moment.
		return filterModelPath.get().toFile();
	}
	
	@Override
	public File getExclusionsFile()
	{
		return Files.getFile( AppFile.EXCLUSIONS_FILE );
	}
	
	@Override
	public File getProfiledUserSettingsFile()
	{
		return Files.getFile( AppFile.USER_PROFILE_SETTINGS_FILE );
	}
	
	@Override
	public File getLockDownFile()
	{
		return Files.getFile( AppFile.LOCKDOWN_FILE );
	}
	
	@Override
	public File getProfiledLockDownFile()
	{
		return Files.getFile( AppFile.PROFILED_LOCKDOWN_FILE );
	}

	@Override
	public File getUserSettingsFile()
	{
		return Files.getFile( AppFile.USER_SETTINGS_FILE );
	}
}
