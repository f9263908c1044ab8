/*
 * Serves the full-system-recovery model under /fsr when WindowsCondition holds. Support is asked
 * of FsrFeatureService on every request, and both model endpoints check it first, answering 403
 * Forbidden when it is unsupported. On GET, FsrModelIO.save converts the service's model into a
 * transfer model. On POST, FsrModelIO.load converts the incoming transfer model, which is then
 * stored with the service.
 */
package com.jalvelio.agentservice.web.fsr;

import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.fsr.FsrFeatureService;
import com.jalvelio.service.fsr.FsrModelIO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( "/fsr" )
@Conditional( WindowsCondition.class )
public class FullSystemBackupController
{
	private final FsrFeatureService featureService;

	private final FsrModelIO modelIO;

	@Autowired
	public FullSystemBackupController(
			FsrFeatureService featureService,
			FsrModelIO modelIO )
	{
		this.featureService = featureService;
		this.modelIO = modelIO;
	}

	@RequestMapping( value = "/supported", method = RequestMethod.GET )
	public boolean isFullSystemBackupSupported()
	{
		return featureService.isSupported();
	}

	@RequestMapping( method = RequestMethod.GET )
	public FsrTransferModel getFullSystemBackupModel() throws FullSystemRecoveryUnsupportedException
	{
		// This calls the endpoint method directly, so support is checked again on each request
		// instead of being cached.
		if ( !isFullSystemBackupSupported() )
		{
			throw new FullSystemRecoveryUnsupportedException();
		}
		return modelIO.save( featureService.getModel() );
	}

	@RequestMapping( method = RequestMethod.POST )
	public void setFullSystemBackupModel( @RequestBody FsrTransferModel model )
		throws FullSystemRecoveryUnsupportedException, IOException
	{
		if ( !isFullSystemBackupSupported() )
		{
			throw new FullSystemRecoveryUnsupportedException();
		}
		// If load throws, setModel is never called and the service keeps its previous model.
		featureService.setModel( modelIO.load( model ) );
	}

	/**
	 * Public, unlike the nested exceptions of the other controllers, and annotated so that Spring
	 * replies 403 with this reason.
	 */
	@ResponseStatus( value = HttpStatus.FORBIDDEN, reason = "Full System Recovery unsupported" )
	public static class FullSystemRecoveryUnsupportedException extends Exception
	{}
}
