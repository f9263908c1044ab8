/*
 * Exposes the remote tunnel settings under /remote. A PUT hands the request body and the account's
 * setting store to the tunnel service, then persists the store. A GET reads the settings back, and
 * a separate GET reports licensing. Each handler fetches the setting store from the account
 * settings manager at call time through getSettingStore.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.service.remote.RemoteTunnelService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/remote")
public class RemoteTunnelController
{
	private final RemoteTunnelService remoteTunnelService;
	private final AccountSettingsManager accountSettingsManager;
	
	@Autowired
	public RemoteTunnelController(final RemoteTunnelService remoteTunnelService, final AccountSettingsManager accountSettingsManager)
	{
		this.remoteTunnelService = remoteTunnelService;
		this.accountSettingsManager = accountSettingsManager;
	}
	
	@RequestMapping(method = RequestMethod.PUT)
	public ResponseEntity<?> setRemoteTunnelSettings(@RequestBody RemoteTunnelTransferModel model) throws IOException
	{
		// The service writes into the store first, and saveSettingsStore persists it afterwards;
		// an IOException from this handler propagates instead of reaching the OK response.
		remoteTunnelService.setRemoteTunnelSettings(model, getSettingStore());
		accountSettingsManager.saveSettingsStore();
		return new ResponseEntity<>(HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<?> getRemoteTunnelSettings()
	{
		final RemoteTunnelTransferModel model = remoteTunnelService.getRemoteTunnelSettings(getSettingStore());
		// The response is rebuilt from only the enabled flag and the access type; the third
		// constructor argument is replaced by Optional.empty(), so whatever the service returned
		// there is not sent to the client.
		return ResponseEntity.ok().body(new RemoteTunnelTransferModel(model.isRemoteManagementEnabled(), model.getAccessType(),Optional.empty()));
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/license")
	public ResponseEntity<?> isLicensed()
	{
		return ResponseEntity.ok().body(remoteTunnelService.isLicensed());
	}

	private SettingStore getSettingStore()
	{
		return accountSettingsManager.getSettingStore();
	}
}
