/*
 * Serves the scripts feature model under /scripts. GET reports whether scripts are supported and
 * returns the current model. POST validates a new model before storing it through the shared
 * ModelHandler logic, whose base class is given ScriptsModel.json and the string resources.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.web.handlers.ModelHandler;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.ModelCustomizer;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.service.script.ScriptFeatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/scripts")
class ScriptController extends ModelHandler<ScriptsModel>
{
	private final ScriptFeatureService scriptFeatureService;

	@Autowired
	public ScriptController(final ScriptFeatureService scriptFeatureService, final StringResource strRes)
	{
		super(strRes, "ScriptsModel.json");

		this.scriptFeatureService = scriptFeatureService;
	}

	@RequestMapping(method = RequestMethod.GET, value = "/supported")
	public boolean isScriptsSupported()
	{
		return scriptFeatureService.isSupported();
	}

	@RequestMapping(method = RequestMethod.GET)
	public ScriptsModel getScriptsModel()
	{
		return scriptFeatureService.getTransferModel();
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<?> setScriptsModel(@RequestBody final ScriptsModel model)
	{
		try
		{
			// Validation runs before anything is stored; an invalid script location ends the
			// request with 403, and setTransferModel is never reached.
			scriptFeatureService.validateModel(model);
		}
		catch (final ScriptFeatureService.InvalidScriptlocationException e)
		{
			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}

		// The service is cast to ModelCustomizer, so it must implement that interface or the cast
		// throws ClassCastException.
		return setTransferModel((ModelCustomizer) scriptFeatureService, model);
	}
}
