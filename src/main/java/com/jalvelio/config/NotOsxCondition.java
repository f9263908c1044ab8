/*
 * A Spring condition that lets a bean or configuration load on any platform that JNA does not
 * report as a Mac.
 */
package com.jalvelio.config;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * True on every OS other than macOS.
 */
public class NotOsxCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return !Platform.isMac();
    }
}
