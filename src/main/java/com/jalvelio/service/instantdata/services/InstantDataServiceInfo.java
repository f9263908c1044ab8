package com.jalvelio.service.instantdata.services;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Maps;
import com.talrotro.archiving.RehydrationServiceAccount;
import com.talrotro.archiving.RehydrationServiceClient;
import com.talrotro.archiving.RehydrationServiceClientFactory;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A component for getting the version info of the active InstantData service.
 */
@Component
public class InstantDataServiceInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataServiceInfo.class);

  private final InstantDataService instantDataService;
  private final StringResource strRes;
  private final RehydrationServiceClientFactory rehydrationServiceClientFactory;
  private final SettingStore settingStore;

  @Autowired
  public InstantDataServiceInfo(
      InstantDataService instantDataService,
      RehydrationServiceClientFactory rehydrationServiceClientFactory,
      SettingStore settingStore,
      StringResource strRes) {
    this.instantDataService = instantDataService;
    this.strRes = strRes;
    this.rehydrationServiceClientFactory = rehydrationServiceClientFactory;
    this.settingStore = settingStore;
  }

  /**
   * These are the map keys for the service and driver versions returned by getInfo.
   */
  private static final String IDS_NAME = "INSTANT_DATA_SERVICE";
  private static final String IDD_NAME = "INSTANT_DATA_DRIVER";

  /**
   * Obtains and returns the version info (IDS and IDD versions) from the active InstantData
   * service. Returns an empty map when:
   *
   * <ul>
   *   <li>InstantData is not supported.</li>
   *   <li>The rehydration service endpoint is not known.</li>
   *   <li>The rehydration service is not running.</li>
   *   <li>Getting the installation status fails.</li>
   * </ul>
   *
   * @param account The data of the account to use for connecting to the InstantData service.
   *
   * @return A map with the IDS and IDD versions, or an empty map.
   */
  public Map<String, String> getInfo(BackupAccountResolver.Result account) {
    // Returns before a client is created, so no connection is attempted when the feature is
    // unsupported.
    if (!instantDataService.isSupported()) {
      return Collections.emptyMap();
    }

    RehydrationServiceClient client = rehydrationServiceClientFactory.createClient(settingStore);

    // Try-with-resources on the same client closes it on every return path, including the early
    // empty-map returns.
    try (RehydrationServiceClient ignored = client) {

      // The endpoint and running checks sit outside the inner try. An exception from them
      // propagates to the caller instead of producing an empty map.
      if (!client.isEndPointKnown()) {
        return Collections.emptyMap();
      }

      if (!client.isRunning()) {
        return Collections.emptyMap();
      }
      try {

        // The account is identified by its storage platform's main server host together with its
        // credentials.
        RehydrationServiceAccount accountCvx =
            RehydrationServiceAccount.from(
                account.getStoragePlatform().getMainAccountServerHost(),
                account.getCredentials());

        RehydrationServiceClient.InstallationStatus installationStatus =
            client.getInstallationStatus(accountCvx);

        // String.valueOf turns a null version into the text "null", so both keys are always
        // present in a successful result.
        Map<String, String> versions = Maps.newHashMap();
        //in case of null version we want to set there "null" string
        versions.put(IDS_NAME, String.valueOf(installationStatus.getVersion()));
        versions.put(IDD_NAME, String.valueOf(installationStatus.getDriverVersion()));

        return versions;
      } catch (Exception ex) {
        // Any failure while building the account or reading the status is logged as a warning and
        // reported as an empty map. This includes a null installation status.
        LOGGER.warn(strRes.getString("instantdata.could.not.get.version"), ex);
        return Collections.emptyMap();
      }
    }
  }
}
