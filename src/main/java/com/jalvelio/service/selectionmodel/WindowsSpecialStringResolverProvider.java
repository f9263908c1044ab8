/*
 * Builds, for one set of volumes, a resolver that turns a path string into a tree path, resolves
 * it through a volume-specific special path resolver and joins the segments back into a string.
 * The special path resolver is created once per create call and shared by every lookup made
 * through the returned resolver.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.model.SpecialPathResolver;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes resolvers that map special paths to full paths for one set of volumes.
 */
public class WindowsSpecialStringResolverProvider implements SpecialStringResolverProvider {
    /**
     * Warnings go out under the SpecialStringResolver logger name, not this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpecialStringResolver.class);

    private final Joiner joiner = Joiner.on(File.separator);
    private final SpecialPathResolverProvider specialPathResolverProvider;
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;

    public WindowsSpecialStringResolverProvider(SpecialPathResolverProvider specialPathResolverProvider,
                                                TreePathFactory treePathFactory,
                                                StringResource stringResource) {

        this.specialPathResolverProvider = specialPathResolverProvider;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
    }

    @Override
    public SpecialStringResolver create(Iterable<Volume> volumes) {
        // Built once here rather than per lookup, so every path resolved by the returned resolver
        // uses the same volumes.
        SpecialPathResolver specialPathResolver = specialPathResolverProvider.create(volumes);
        return path -> {
            try {
                TreePath treePath = treePathFactory.parse(path);
                TreePath resolvedPath = specialPathResolver.resolve(treePath);
                // Segments are joined with File.separator, so the result uses the separator of the
                // running platform.
                return resolvedPath.getFullPath(joiner);
            } catch (RuntimeException ex) {
                // Any runtime failure in parsing, resolving or joining lands here, and the input
                // string is returned unchanged instead of propagating.
                LOGGER.warn(stringResource.format("could.not.resolve.path.0", new Object[]{path}));
                return path;
            }
        };
    }
}
