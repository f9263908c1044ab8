/*
 * Serves one JSON GET endpoint under /info. It reports the client version and edition, brand, JRE
 * compatibility and package versions, the operating system, Java runtime properties, resolved
 * storage locations and host details. getInfo gathers each part from the injected services on
 * every request and builds a single WebInfo. Location paths go through resolve, which reads the
 * setting store supplier on each call. No state is kept between requests.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.cloud.JavaPackageVersionProvider;
import com.jalvelio.shared.app.ClientEdition;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.dto.app.JavaInfo;
import com.jalvelio.dto.app.LocationInfo;
import com.jalvelio.dto.app.SystemInfo;
import com.jalvelio.dto.app.WebInfo;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;
import com.talrotro.locations.LocationPathResolver;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/info")
public class WebInfoController
{
	private final ApplicationInfo applicationInfo;
	private final BrandInformation brandInformation;
	private final Locations locations;
	/**
	 * A supplier, so the setting store is fetched on each request and locations resolve against
	 * current settings.
	 */
	private final Supplier<SettingStore> settingStore;
	private final SystemService systemService;
	private final TreePathStyle treePathStyle;
	/**
	 * Set only in the constructor.
	 */
	private JavaPackageVersionProvider javaPackageVersionProvider;

	@Autowired
	public WebInfoController(
		ApplicationInfo applicationInfo,
		BrandInformation brandInformation,
		Locations locations,
		Supplier<SettingStore> settingStore,
		SystemService systemService,
		TreePathStyle treePathStyle,
		JavaPackageVersionProvider javaPackageVersionProvider)
	{
		this.applicationInfo = applicationInfo;
		this.brandInformation = brandInformation;
		this.locations = locations;
		this.settingStore = settingStore;
		this.systemService = systemService;
		this.treePathStyle = treePathStyle;
		this.javaPackageVersionProvider = javaPackageVersionProvider;
	}

	/**
	 * The mapping has no path of its own, so it answers GET on /info itself and produces only
	 * JSON.
	 */
	@RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public WebInfo getInfo()
	{
		// Fetched once so name, description and version all come from the same result.
		OsInfo osInfo = systemService.getInfo();

		// The edition is the fixed ClientEdition.ESE. The Java fields come from System properties,
		// so they describe the JVM running this service. The data and logs locations are adapted
		// to LocationPathResolver through method references to resolvePath, while the other three
		// are passed as resolvers directly.
		return new WebInfo(
			applicationInfo.getLongClientVersion(),
			ClientEdition.ESE,
			brandInformation.getBrandId(),
			applicationInfo.getJreCompatibilityVersion(),
			javaPackageVersionProvider.getJavaPackageVersion(),
			new com.jalvelio.dto.app.OsInfo(
				osInfo.getName(),
				osInfo.getDescription(),
				osInfo.getOsVersion().getVersion(),
				treePathStyle),
			new JavaInfo(
				System.getProperty("java.runtime.name"),
				System.getProperty("java.vm.name"),
				System.getProperty("java.vm.vendor"),
				System.getProperty("java.version")),
			new LocationInfo(
				resolve(locations.getDataLocation()::resolvePath),
				resolve(locations.getLogsLocation()::resolvePath),
				resolve(locations.getRestoreDefaultLocation()),
				resolve(locations.getSnapshotDiskBackupLocation()),
				resolve(locations.getSnapshotDiskRestoreLocation())),
			getSystemInfo());
	}

	/**
	 * Resolves a location against the current settings and returns the path's string form in
	 * platform syntax.
	 */
	private String resolve(LocationPathResolver resolve)
	{
		// Each call invokes the supplier anew, so one getInfo request fetches the setting store
		// five times, once per location.
		return resolve.resolvePath(settingStore.get()).toString();
	}

	private SystemInfo getSystemInfo()
	{
		// Host name, environment and boot timestamp are three separate systemService calls, not
		// one combined result as with getInfo.
		return new SystemInfo(systemService.getHostName(), systemService.getEnvironment(), systemService.getBootTimestamp());
	}
}
