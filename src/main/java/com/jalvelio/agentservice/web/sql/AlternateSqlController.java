/*
 * Package-private controller for the SQL endpoints under /sql when NotWindowsCondition holds. Both
 * status queries always answer false, and the model and selection endpoints throw an exception
 * that Spring turns into 403 Forbidden with the reason "SQL unsupported".
 */
package com.jalvelio.agentservice.web.sql;

import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.sql.SqlTransferModel;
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
@RequestMapping( "/sql" )
@Conditional( NotWindowsCondition.class )
class AlternateSqlController
{
	@RequestMapping( value = "/supported", method = RequestMethod.GET )
	public boolean isSqlSupported()
	{
		return false;
	}

	@RequestMapping( value = "/running", method = RequestMethod.GET )
	public boolean isSqlRunning()
	{
		return false;
	}

	@RequestMapping( method = RequestMethod.GET )
	public SqlTransferModel getSqlModel() throws SqlUnsupportedException
	{
		throw new SqlUnsupportedException();
	}

	/**
	 * Unlike the Exchange controller, this path has a leading slash and there is no model-mutation
	 * endpoint; the bound command is ignored.
	 */
	@RequestMapping( value = "/selection", method = RequestMethod.POST )
	public ResponseEntity<?> selectSqlPath( @RequestBody SelectionCommand command )
			throws SqlUnsupportedException
	{
		throw new SqlUnsupportedException();
	}

	/**
	 * Thrown by every data endpoint here; ResponseStatus makes Spring reply 403 instead of 500.
	 */
	@ResponseStatus( value = HttpStatus.FORBIDDEN, reason = "SQL unsupported" )
	private static class SqlUnsupportedException extends Exception
	{}
}
