/*
 * Reads and updates the service settings under /service/settings, copying between the service's
 * model and the transfer model. Only memory can actually change. A PUT may omit displayName and
 * name or repeat their current values, but any different value is rejected.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.service.ServiceSettingsModel;
import com.jalvelio.agentservice.service.ServiceSettingsService;
import com.jalvelio.dto.service.ServiceSettingsTransferModel;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/service/settings"})
public class ServiceSettingsController
{
	private final ServiceSettingsService service;

	@Autowired
	public ServiceSettingsController(final ServiceSettingsService service)
	{
		this.service = service;
	}

	@RequestMapping(method = RequestMethod.GET)
	public ServiceSettingsTransferModel getServiceSettings()
	{
		final ServiceSettingsModel model = service.getModel();
		return new ServiceSettingsTransferModel(model.getDisplayName(), model.getName(), model.getMemory());
	}

	@RequestMapping(method = RequestMethod.PUT)
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void setServiceSettings(@RequestBody final ServiceSettingsTransferModel settings)
	{
		final ServiceSettingsModel currentModel = service.getModel();
		// A null field means keep the current value; for example, a body with only memory set
		// yields the current displayName and name and passes both checks below.
		final String displayName = null == settings.getDisplayName() ? currentModel.getDisplayName() : settings.getDisplayName();
		final String name = null == settings.getName() ? currentModel.getName() : settings.getName();

		if(!Objects.equals(currentModel.getDisplayName(), displayName))
		{
			// Thrown before setModel, so a request that tries to rename leaves the stored settings
			// unchanged.
			throw new IllegalArgumentException("Cannot change displayName");
		}

		if(!Objects.equals(currentModel.getName(), name))
		{
			throw new IllegalArgumentException("Cannot change name");
		}

		// Memory is taken from the body without the null fallback used for the two names.
		final ServiceSettingsModel model = new ServiceSettingsModel(displayName, name, settings.getMemory());
		service.setModel(model);
	}
}
