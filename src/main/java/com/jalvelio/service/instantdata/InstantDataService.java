package com.jalvelio.service.instantdata;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;

/**
 * The main entry point for requesting InstantData and related operations.
 */
public interface InstantDataService extends IdentifiableFeature {

  /**
   * Prepares InstantData based on the provided {@code request} to be mounted, so that the files
   * from the requested account and time are made available on the local computer.
   *
   * @param request A DTO instance containing the more detailed info about the requested mount.
   *
   * @return The launch model describing the prepared InstantData.
   *
   * @throws InstantDataPrepareException if the preparation fails.
   */
  InstantDataLaunchModel getInstantData(InstantDataLaunchRequestModel request)
      throws InstantDataPrepareException;

  /**
   * Checks if InstantData is licensed at the time of making this call.
   *
   * @return True if the feature is licensed.
   */
  boolean isLicensed();

  /**
   * Implementations inherit this id and the name below from FeatureType.INSTANT_DATA, so every
   * InstantData implementation identifies as the same feature.
   */
  @Override
  default int getId() {
    return FeatureType.INSTANT_DATA.getId();
  }

  @Override
  default String getInternalName() {
    return FeatureType.INSTANT_DATA.getName();
  }

  /**
   * Represents an exception that can happen on the InstantData preparation path.
   */
  class InstantDataPrepareException extends Exception {

    public InstantDataPrepareException(String message) {
      super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so callers can log or inspect it.
     */
    public InstantDataPrepareException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Provides a check for whether the InstantData feature is licensed.
   */
  interface LicensedCheck {
    boolean check();
  }

  /**
   * Name of the folder used to store Instant Data software.
   */
  String DATA_FOLDER_NAME = "instantdata";
}
