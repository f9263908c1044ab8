/*
 * Combines build data with brand data into display values: a window-style title with the long
 * version, a type title with a fixed suffix, the brand home page and an icon path. Spring injects
 * both sources through the constructor.
 */
package com.jalvelio.common.brand;

import com.jalvelio.shared.app.ApplicationInfo;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;

public class BrandedApplicationInfo {

	private static final String CLIENT_TYPE= "ESE";

	private final ApplicationInfo applicationInfo;
	private final BrandInformationModel brandInformationModel;

	@Autowired
	public BrandedApplicationInfo(ApplicationInfo applicationInfo, BrandInformationModel brandInformationModel) {
		this.applicationInfo = applicationInfo;
		this.brandInformationModel = brandInformationModel;
	}

	public String getTitle() {
		// For example, brand name B and long version V give "B V". A null brand name prints as
		// "null".
		return brandInformationModel.getBrandName() + ' ' + applicationInfo.getLongClientVersion();
	}

	public String getTypeTitle() {
		return brandInformationModel.getBrandName() + ' ' + CLIENT_TYPE;
	}

	public String getHomePage() {
		return brandInformationModel.getHomePage();
	}

	public Path getIcon() {
		// This path is relative, so any file access resolves it against the process working
		// directory.
		return Paths.get("brand", "images", "Runner1.ico");
	}
}
