/*
 * Builds the ClientUserAgent sent to the cloud: application details, VM, host and operating system
 * information, and the Java package version. A new agent is assembled on every get(settings) call,
 * and its licence list depends on the settings passed in, because the enabled features are looked
 * up for that setting store. Host and system details come from injected services at call time, so
 * they are not cached here.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ClientUserAgentBuilder;
import com.jalvelio.cloud.JavaPackageVersionProvider;
import com.jalvelio.cloud.OperatingSystemInfo;
import com.jalvelio.cloud.VmInfo;
import com.jalvelio.shared.app.ClientEdition;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.brand.BrandVersion;
import com.jalvelio.common.feature.FeatureRegistry;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.agentservice.host.Host;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;
import com.google.common.collect.ImmutableList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientUserAgentProvider {
	private final SystemService systemService;
	private final Host host;
	private final ApplicationInfo applicationInfo;
	private final BrandInformation brandInformation;
	private final BrandVersion brandVersion;
	private final FeatureRegistry featureRegistry;
	private final JavaPackageVersionProvider javaPackageVersionProvider;
	private final UpdateArchitectureProvider updateArchitectureProvider;


	@Autowired
	ClientUserAgentProvider(
			SystemService systemService,
			Host host,
			ApplicationInfo applicationInfo,
			BrandInformation brandInformation,
			BrandVersion brandVersion,
			FeatureRegistry featureRegistry,
			JavaPackageVersionProvider javaPackageVersionProvider,
			UpdateArchitectureProvider updateArchitectureProvider) {
		this.systemService = systemService;
		this.host = host;
		this.applicationInfo = applicationInfo;
		this.brandInformation = brandInformation;
		this.brandVersion = brandVersion;
		this.featureRegistry = featureRegistry;
		this.javaPackageVersionProvider = javaPackageVersionProvider;
		this.updateArchitectureProvider = updateArchitectureProvider;
	}

	/**
	 * The list always starts with the edition's licence, paired with the long client version; one
	 * licence per enabled feature follows, in the order the registry returns them.
	 */
	private ImmutableList<com.jalvelio.cloud.ApplicationInfo.Licence> getLicences(ClientEdition edition, SettingStore settings) {
		ImmutableList.Builder<com.jalvelio.cloud.ApplicationInfo.Licence> builder = ImmutableList.builder();

		builder.add(new com.jalvelio.cloud.ApplicationInfo.Licence(
				edition.getLicenceId(),
				applicationInfo.getLongClientVersion()));

		// Features that are not IdentifiableFeature have no id and are left out of the licence
		// list.
		featureRegistry.allEnabled(settings).stream()
				.filter(IdentifiableFeature.class::isInstance)
				.map(IdentifiableFeature.class::cast)
				.forEach(feature -> builder.add(
						new com.jalvelio.cloud.ApplicationInfo.Licence(
								feature.getId())));

		return builder.build();
	}

	private com.jalvelio.cloud.ApplicationInfo getApplicationInfo(SettingStore settings) {
		ClientEdition edition = applicationInfo.getClientEdition();

		// The product name is fixed as "BackupClient"; the edition goes in as its toString() form.
		return new com.jalvelio.cloud.ApplicationInfo(
				"BackupClient",
				edition.toString(),
				applicationInfo.getLongClientVersion(),
				brandInformation.getBrandId(),
				brandVersion.getBrandVersion(),
				String.valueOf(applicationInfo.getBrandCompatibilityVersion()),
				applicationInfo.getJreCompatibilityVersion(),
				applicationInfo.getStoragePlatformProtocolVersion(),
				updateArchitectureProvider.getUpdateArchitecture().orElse(null),
				getLicences(edition, settings));
	}

	private OperatingSystemInfo getOperatingSystemInfo() {
		// getInfo() is called once for each of the four values, not held in a local.
		String name = systemService.getInfo().getOsVariant().getFullName();
		String version = systemService.getInfo().getOsVersion().getVersion();
		String arch = systemService.getInfo().getArch();
		String info = systemService.getInfo().getName();

		return new OperatingSystemInfo(name, version, arch, info);
	}

	public ClientUserAgent get(SettingStore settings) {
		// A fresh builder is used each time, so no part of one agent carries over into the next.
		return new ClientUserAgentBuilder()
				.setApplicationInfo(getApplicationInfo(settings))
				.setVmInfo(VmInfo.INFO)
				.setHostInfo(host.getHostInfo())
				.setOperatingSystemInfo(getOperatingSystemInfo())
				.setJavaPackageVersion(javaPackageVersionProvider.getJavaPackageVersion())
				.build();
	}
}
