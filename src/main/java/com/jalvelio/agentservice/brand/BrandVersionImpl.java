/*
 * Loads the brand version and compatibility version from the installation's brand properties, with
 * profile settings overriding file values. It reloads them whenever a settings-changed event
 * arrives on the event bus it registers with in the constructor. The getter reads a volatile
 * holder that is replaced only after a full successful load.
 */
package com.jalvelio.agentservice.brand;

import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.brand.BrandVersion;
import com.jalvelio.common.brand.BrandVersionInformation;
import com.jalvelio.shared.startup.InstallationDirectoryLocation;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides implementation for BrandVersion by accessing the brand info file.
 */
@Component
public class BrandVersionImpl extends BrandLoader
	implements BrandVersion
{
	private static final String BRAND_VERSION_KEY = "brandVersion";
	private static final String BRAND_COMPATIBILITY_VERSION_KEY = "brandCompatibilityVersion";
	private final ProfileSettingsFactory profileSettingsFactory;
	private final InstallationDirectoryLocation installationDirectoryLocation;

	/**
	 * Null until load first runs at startup.
	 */
	private volatile BrandVersionInformation brandVersionInformation;

	@Autowired
	public BrandVersionImpl(
			ProfileSettingsFactory profileSettingsFactory,
			InstallationDirectoryLocation installationDirectoryLocation,
			EventBus eventBus)
	{
		this.profileSettingsFactory = profileSettingsFactory;
		this.installationDirectoryLocation = installationDirectoryLocation;
		eventBus.register(this);
	}

	@PostConstruct
	private void load() throws IOException
	{
		final Path brandPropsFile = installationDirectoryLocation.getInstallDir().toPath().resolve("brand/brand.properties");
		final Properties brandProperties = loadProperties(brandPropsFile, NotFoundPolicy.FAIL);
		// Profile settings win over brand.properties for shared keys, so a profile can override
		// either version.
		brandProperties.putAll(profileSettingsFactory.get());

		// The compatibility key must be present and a decimal integer. Otherwise Integer.parseInt
		// throws NumberFormatException and the previous holder stays in use.
		brandVersionInformation = new BrandVersionInformation(
				brandProperties.getProperty(BRAND_VERSION_KEY),
				Integer.parseInt(brandProperties.getProperty(BRAND_COMPATIBILITY_VERSION_KEY))
		);
	}

	@Override
	public String getBrandVersion()
	{
		return brandVersionInformation.getBrandVersion();
	}

	@Subscribe
	private void handleSettingsChanged(SettingsChangedEvent ignored) throws IOException
	{
		load();
	}
}
