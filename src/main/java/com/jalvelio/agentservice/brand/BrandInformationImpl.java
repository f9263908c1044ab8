/*
 * Builds a brand information model at startup and serves each getter from it. The model's values
 * come from the installation's brand properties, overlaid with profile settings and an optional
 * custom brand file in the config directory. The constructor registers the bean on the event bus,
 * so a settings-changed event re-runs the same load and swaps in a new model. Readers never see a
 * half-built model, because the field is replaced only after the new one is fully constructed.
 */
package com.jalvelio.agentservice.brand;

import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.shared.startup.ConfigDirectoryLocation;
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
 * Provides implementation for BrandInfo by accessing the brand info file.
 */
@Component
public class BrandInformationImpl extends BrandLoader
	implements BrandInformation
{
	private static final String BRAND_ID_KEY = "brandId";
	private static final String BRAND_NAME_KEY = "brandName";
	private static final String BRAND_LONG_NAME_KEY = "brandLongName";
	private static final String CONTACT_EMAIL_KEY = "contactEmail";
	private static final String REPLY_TO_EMAIL_KEY = "replyToEmail";
	private static final String HOME_PAGE_KEY = "homePage";
	private final ProfileSettingsFactory profileSettingsFactory;
	private final InstallationDirectoryLocation installationDirectoryLocation;
	private final ConfigDirectoryLocation configDirectoryLocation;

	/**
	 * Volatile so getter threads see a model swapped in by the event handler; it is null until
	 * readBrandInfo first runs.
	 */
	private volatile BrandInformationModel brandInformationModel;

	@Autowired
	public BrandInformationImpl(
			ProfileSettingsFactory profileSettingsFactory,
			InstallationDirectoryLocation installationDirectoryLocation,
			ConfigDirectoryLocation configDirectoryLocation,
			EventBus eventBus)
	{
		this.profileSettingsFactory = profileSettingsFactory;
		this.installationDirectoryLocation = installationDirectoryLocation;
		this.configDirectoryLocation = configDirectoryLocation;
		eventBus.register(this);
	}

	@Override
	public String getBrandId()
	{
		return brandInformationModel.getBrandId();
	}

	@Override
	public String getBrandName()
	{
		return brandInformationModel.getBrandName();
	}

	@Override
	public String getBrandLongName()
	{
		return brandInformationModel.getBrandLongName();
	}

	@Override
	public String getContactEmail()
	{
		return brandInformationModel.getContactEmail();
	}

	@Override
	public String getReplyToEmail()
	{
		return brandInformationModel.getReplyToEmail();
	}

	public String getReplyToOrContactEmail()
	{
		return brandInformationModel.getReplyToOrContactEmail();
	}

	@Override
	public String getHomePage()
	{
		return brandInformationModel.getHomePage();
	}


	@PostConstruct
	private void readBrandInfo() throws IOException
	{
		Path brandPropsFile = installationDirectoryLocation.getInstallDir().toPath().resolve("brand/brand.properties");
		Path customPropsFile = configDirectoryLocation.getConfigDir().toPath().resolve("custombrand.properties");
		// The install-dir file is required: a missing one aborts with NoSuchFileException, and any
		// earlier model stays in place.
		Properties props = loadProperties(brandPropsFile, NotFoundPolicy.FAIL);
		// Profile settings override file values for any key they share.
		props.putAll(profileSettingsFactory.get());
		Properties customProps = loadProperties(customPropsFile, NotFoundPolicy.IGNORE);
		// Only the two name keys honour the custom file. For example, brandName=A in the merged
		// props and brandName=B in custombrand.properties yields B, while a custom contactEmail is
		// ignored. An absent custom key falls back to the merged value, which may be null.
		String brandName = customProps.getProperty(BRAND_NAME_KEY, props.getProperty(BRAND_NAME_KEY));
		String brandLongName = customProps.getProperty(BRAND_LONG_NAME_KEY, props.getProperty(BRAND_LONG_NAME_KEY));
		brandInformationModel = new BrandInformationModel(
				props.getProperty(BRAND_ID_KEY),
				brandName,
				brandLongName,
				props.getProperty(CONTACT_EMAIL_KEY),
				props.getProperty(REPLY_TO_EMAIL_KEY),
				props.getProperty(HOME_PAGE_KEY));
	}


	@Subscribe
	private void handleSettingsChanged(SettingsChangedEvent ignored) throws IOException
	{
		// Re-reads all three sources so that changes to profile settings or the custom file take
		// effect.
		readBrandInfo();
	}
}
