/*
 * Answers the Exchange endpoints under /exchange when NotWindowsCondition holds. The status
 * queries always answer false, and every endpoint that reads or changes the model or a selection
 * throws an exception that Spring maps to 403 Forbidden with the reason "Exchange unsupported".
 */
package com.jalvelio.agentservice.web.exchange;

import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.service.config.conditions.NotWindowsCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( "/exchange" )
@Conditional( NotWindowsCondition.class )
public class AlternateExchangeController
{
	/**
	 * Constant false; the /running query likewise never reports a running server.
	 */
	@RequestMapping( value = "/supported", method = RequestMethod.GET )
	public boolean isExchangeSupported()
	{
		return false;
	}

	@RequestMapping( value = "/running", method = RequestMethod.GET )
	public boolean isExchangeRunning()
	{
		return false;
	}

	@RequestMapping( method = RequestMethod.GET )
	public ExchangeTransferModel getExchangeModel() throws ExchangeUnsupportedException
	{
		throw new ExchangeUnsupportedException();
	}

	/**
	 * The command body is still bound from JSON before this method runs, and is then ignored.
	 */
	@RequestMapping( value = "model", method = RequestMethod.POST )
	public ResponseEntity<?> mutateExchangeModel( @RequestBody MutationCommand command )
		throws ExchangeUnsupportedException
	{
		throw new ExchangeUnsupportedException();
	}

	@RequestMapping( value = "selection", method = RequestMethod.POST )
	public ResponseEntity<?> selectExchangePath( @RequestBody SelectionCommand command )
			throws ExchangeUnsupportedException
	{
		throw new ExchangeUnsupportedException();
	}

	/**
	 * Private nested class; the ResponseStatus annotation is what makes Spring send the 403 reply
	 * rather than a server error.
	 */
	@ResponseStatus( value = HttpStatus.FORBIDDEN, reason = "Exchange unsupported" )
	private static class ExchangeUnsupportedException extends Exception
	{}
}
