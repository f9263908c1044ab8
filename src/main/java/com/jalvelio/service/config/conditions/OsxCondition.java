/*
 * Spring condition that matches only when JNA's Platform reports macOS; it ignores the context and
 * metadata, so only the running OS decides.
 */
package com.jalvelio.service.config.conditions;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OsxCondition implements Condition
{
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata)
	{
		return Platform.isMac();
	}
}
