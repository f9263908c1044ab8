/*
 * Maps each custom field name from the defaults to an empty value in the defaults' order; a
 * duplicate name keeps a single entry.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;

import java.util.Map;

public class AdditionalInfoModel {

	private final Map< String, String > customFields;

  AdditionalInfoModel( DefaultsDto defaults ) {
    this.customFields = defaults.getCustomFields().stream().collect(java.util.stream.Collectors.toMap(f -> f, f -> "", (a, b) -> a, java.util.LinkedHashMap::new));
  }

  /**
   * Returns the live map, not a copy, and AdditionalInfoPage writes into it.
   */
  public Map< String, String > getValues() {
    return customFields;
  }

}
