/*
 * An IOException whose message is the localized "failed.to.save.selection" text, wrapping the
 * underlying cause.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.common.StringResource;

import java.io.IOException;

public class SelectionFailedException extends IOException
{
	public SelectionFailedException( StringResource strRes, Throwable cause )
	{
		super( strRes.getString( "failed.to.save.selection" ), cause );
	}
}
