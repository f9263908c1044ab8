/*
 * Connects full system recovery to VSS model building. It is enabled whenever the shared
 * FsrModelEditor holds an enabled model, and when used it includes everything on the
 * TertiaryFeature layer.
 */
package com.jalvelio.service.fsr;

import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.selection.Authority;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FsrServiceCustomizer implements VssServiceCustomizer
{
	private final FsrModelEditor modelEditor;

	@Autowired
	FsrServiceCustomizer(FsrModelEditor modelEditor)
	{
		this.modelEditor = modelEditor;
	}

	@Override
	public boolean isEnabled()
	{
		return modelEditor.getModel().isEnabled();
	}

	@Override
	public boolean isEmpty()
	{
		return !isEnabled();
	}

	@Override
	public void configure(VssModelEditor modelEditor)
	{
		// Here modelEditor is the VssModelEditor parameter, which hides the FsrModelEditor field
		// of the same name.
		modelEditor.includeAll(Authority.TertiaryFeature);
	}
}
