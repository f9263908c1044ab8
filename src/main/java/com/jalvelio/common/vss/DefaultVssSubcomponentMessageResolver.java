/*
 * Resolves the message for a subcomponent added to a restore. It asks the given resolvers in order
 * and returns the first message any of them gives. If none answers, it formats a fixed key with
 * the subcomponent id.
 */
package com.jalvelio.common.vss;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * Asks the features' resolvers in order for a subcomponent's message, and falls back to a generic
 * message naming the subcomponent, so it always resolves.
 */
public class DefaultVssSubcomponentMessageResolver implements VssSubcomponentMessageResolver {

    private final StringResource strRes;
    private final String defaultKey;
    private final List<VssSubcomponentMessageResolver> resolvers;

    private DefaultVssSubcomponentMessageResolver(StringResource strRes, String defaultKey,
                                                  List<VssSubcomponentMessageResolver> resolvers) {
        this.strRes = checkNotNull(strRes, "strRes");
        this.defaultKey = defaultKey;
        // Copied, so later changes to the caller's list have no effect; a null list or null
        // element throws NullPointerException.
        this.resolvers = ImmutableList.copyOf(resolvers);
    }

    public static DefaultVssSubcomponentMessageResolver restoreSubcomponentAdded(StringResource strRes, List<VssSubcomponentMessageResolver> resolvers) {
        return new DefaultVssSubcomponentMessageResolver(strRes, "vss.subcomponent.0.restore.added", resolvers);
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId subcomponentId, VssWriterComponentId componentId) {
        for (VssSubcomponentMessageResolver resolver : resolvers) {
            // Each resolver gets both ids, so it can word the message by the parent component.
            Optional<String> message = resolver.resolve(subcomponentId, componentId);
            if (message.isPresent()) {
                return message;
            }
        }
        // The fallback formats the subcomponent id alone; the parent component id is not passed to
        // the key.
        return Optional.of(strRes.format(defaultKey, subcomponentId));
    }
}
