/*
 * Manages per-provider VSS configuration under /vss, and the controller is registered only when
 * WindowsCondition matches. Every call except the support check first asks VolumeShadowCopyService
 * for an issue-ignoring client and lists the VSS providers through VssProviderUtil. That list is
 * then passed to the feature service together with the request data. VssFeatureIO converts between
 * the DTOs and the service's VssModel types.
 */
package com.jalvelio.agentservice.web.vss;

import com.jalvelio.dto.vss.VssModelDto;
import com.jalvelio.dto.vss.VssProviderConfigurationDto;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.vss.VssFeatureIO;
import com.jalvelio.service.vss.VssFeatureService;
import com.jalvelio.service.vss.VssModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssProviderUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/vss")
@Conditional(WindowsCondition.class)
public class VssController {
	private final VssFeatureService service;
	private final VssFeatureIO vssFeatureIO;
	private final VolumeShadowCopyService volumeShadowCopyService;

	@Autowired
	public VssController(VssFeatureService service, VssFeatureIO vssFeatureIO,
			VolumeShadowCopyService volumeShadowCopyService) {
		this.service = service;
		this.vssFeatureIO = vssFeatureIO;
		this.volumeShadowCopyService = volumeShadowCopyService;
	}

	@RequestMapping(value = "/supported", method = RequestMethod.GET)
	public boolean isVssSupported() {
		return service.isSupported();
	}

	@RequestMapping(method = RequestMethod.GET)
	public VssModelDto getModel() {
		// Providers are listed anew on each request, so the returned model is built against the
		// providers present at that moment.
		VssModel vssModel = service.getVssModel(VssProviderUtil.getVssProviders(volumeShadowCopyService.createIssueIgnoringClient()));
		return vssFeatureIO.convert(vssModel);
	}

	@RequestMapping(value = "/provider", method = RequestMethod.POST)
	public void addProviderConfiguration(@RequestBody VssProviderConfigurationDto configuration) {
		VssModel.VssProviderConfiguration vssProviderConfiguration = vssFeatureIO.convert(configuration);
		// The DTO is converted before the providers are listed, and the service receives both the
		// current providers and the new configuration.
		service.updateConfiguration(VssProviderUtil.getVssProviders(volumeShadowCopyService.createIssueIgnoringClient()),
				vssProviderConfiguration);
	}

	/**
	 * This shares its name with the POST handler but is a separate overload mapped to DELETE. The
	 * raw request body is read as the volume id string.
	 */
	@RequestMapping(value = "/provider", method = RequestMethod.DELETE)
	public void addProviderConfiguration(@RequestBody String volumeId) {
		service.removeConfiguration(VssProviderUtil.getVssProviders(volumeShadowCopyService.createIssueIgnoringClient()),
				volumeId);
	}
}
