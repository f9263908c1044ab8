/*
 * Spring condition that matches only when JNA's Platform reports Linux; it ignores the context and
 * metadata, so only the running OS decides.
 */
package com.jalvelio.service.config.conditions;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class LinuxCondition implements Condition
{
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata)
	{
		return Platform.isLinux();
	}
}
