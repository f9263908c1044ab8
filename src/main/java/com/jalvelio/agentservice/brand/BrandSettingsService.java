/*
 * Contract for fetching the current brand information model.
 */
package com.jalvelio.agentservice.brand;

import com.jalvelio.common.brand.BrandInformationModel;

public interface BrandSettingsService
{
	BrandInformationModel getBrandInformation();
}
