package com.talrotro.archiving;

import com.sun.jna.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Archiving needs NTFS stubs and the rehydration service, so it exists on Windows only.
 */
public class ArchivingSupportedCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isWindows();
    }
}
