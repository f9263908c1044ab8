/*
 * Spring service that holds one injected branding model, set once at construction and handed back
 * unchanged on every getBrandInformation call.
 */
package com.jalvelio.agentservice.brand;

import com.jalvelio.common.brand.BrandInformationModel;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for managing branding settings.
 */
@Service
public class BrandSettingsServiceImpl implements BrandSettingsService {

	private final BrandInformationModel brandInformation;

	@Autowired
	public BrandSettingsServiceImpl(BrandInformationModel brandInformation) {
		// Fails construction with a NullPointerException naming the argument, so
		// getBrandInformation can never return null.
		Preconditions.checkNotNull(brandInformation, "brandInformation");
		this.brandInformation = brandInformation;
	}

	/* (non-Javadoc)
	 * @see com.jalvelio.agentservice.brand.BrandSettingsService#getBrandInformation()
	 */
	@Override
	public BrandInformationModel getBrandInformation() {
		return brandInformation;
	}
}
