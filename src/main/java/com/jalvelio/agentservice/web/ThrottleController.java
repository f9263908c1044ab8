/*
 * Reads and writes the throttle schedule under /throttle through the throttle schedule service,
 * and reports whether throttling is supported. Writes catch every exception, so a failed save
 * becomes a logged error and a 500 instead of a propagated exception.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.service.throttle.ThrottleScheduleService;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/throttle")
class ThrottleController
{
	private static final Logger log = LoggerFactory.getLogger(ThrottleController.class);

	private final StringResource strRes;
	private final ThrottleScheduleService service;

	@Autowired
	public ThrottleController(final StringResource strRes, final ThrottleScheduleService service)
	{
		this.strRes = strRes;
		this.service = service;
	}

	@RequestMapping(method = RequestMethod.GET)
	public ThrottleScheduleDto getThrottle()
	{
		return service.getTransferModel();
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<?> setThrottle(@RequestBody final ThrottleScheduleDto throttleScheduleModel)
	{
		try
		{
			service.setTransferModel(throttleScheduleModel);

			return new ResponseEntity<>(HttpStatus.OK);
		}
		catch(final Exception e)
		{
			// The log message comes from the json.failed.create.0 string resource, with
			// ThrottleModel.json filled into its placeholder.
			log.error(MessageFormat.format(strRes.getString("json.failed.create.0"), "ThrottleModel.json"), e);

			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The relative value supported resolves to /throttle/supported, which is answered with a plain
	 * boolean.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "supported")
	public boolean isThrottleSupported()
	{
		return service.isSupported();
	}
}
