/*
 * Resolves a VSS writer component's message for one of four situations, each chosen by a factory
 * method that fixes the fallback string key. resolve asks the given resolvers in list order and
 * returns the first message any of them gives. When none answers, it formats that key with the
 * component id. The resolver list is copied when the object is built, so later changes to the
 * caller's list have no effect on it.
 */
package com.jalvelio.common.vss;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * Asks the features' resolvers in order for a component's message, and falls back to a generic
 * message naming the component, so it always resolves.
 */
public class DefaultVssComponentMessageResolver implements VssComponentMessageResolver {

    private final StringResource strRes;
    private final String defaultKey;
    private final List<VssComponentMessageResolver> resolvers;

    private DefaultVssComponentMessageResolver(StringResource strRes, String defaultKey,
                                               List<VssComponentMessageResolver> resolvers) {
        this.strRes = checkNotNull(strRes, "strRes");
        // The key is not checked here; the constructor is private, so only the four fixed keys
        // below can reach it.
        this.defaultKey = defaultKey;
        // copyOf throws NullPointerException for a null list or for any null element in it.
        this.resolvers = ImmutableList.copyOf(resolvers);
    }

    public static DefaultVssComponentMessageResolver backupComponentAdded(StringResource strRes, List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, "vss.component.0.backup.added", resolvers);
    }

    public static DefaultVssComponentMessageResolver backupComponentSucceeded(StringResource strRes, List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, "vss.component.0.backup.succeeded", resolvers);
    }

    public static DefaultVssComponentMessageResolver restoreComponentAdded(StringResource strRes, List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, "vss.component.0.restore.added", resolvers);
    }

    public static DefaultVssComponentMessageResolver restoreComponentSucceeded(StringResource strRes, List<VssComponentMessageResolver> resolvers) {
        return new DefaultVssComponentMessageResolver(strRes, "vss.component.0.restore.succeeded", resolvers);
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId componentId) {
        // Order matters: an earlier resolver wins even when a later one would also give a message.
        for (VssComponentMessageResolver resolver : resolvers) {
            Optional<String> message = resolver.resolve(componentId);
            if (message.isPresent()) {
                return message;
            }
        }
        // The result is never empty, so callers can take the value without checking for it.
        return Optional.of(strRes.format(defaultKey, componentId));
    }
}
