/*
 * Spring condition that matches on any OS JNA does not report as Windows; it ignores the context
 * and metadata entirely.
 */
package com.jalvelio.service.config.conditions;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NotWindowsCondition implements Condition
{
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata)
	{
		return !Platform.isWindows();
	}
}
