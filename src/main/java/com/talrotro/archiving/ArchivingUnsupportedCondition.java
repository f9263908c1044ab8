/*
 * Matches exactly when the parent condition does not, which means on every platform other than
 * Windows, because the parent's check is Platform.isWindows().
 */
package com.talrotro.archiving;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The opposite of {@link ArchivingSupportedCondition}.
 */
public class ArchivingUnsupportedCondition extends ArchivingSupportedCondition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Negating the parent keeps the two conditions complementary, so exactly one of them holds
        // on any host.
        return !super.matches(context, metadata);
    }
}
