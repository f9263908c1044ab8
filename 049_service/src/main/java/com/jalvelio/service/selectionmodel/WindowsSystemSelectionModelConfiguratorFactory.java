/*
 * Builds the selection model configurators for a Windows system: one
 * WindowsSystemModelConfigurator that shares the given TreePathFactory and system model and
 * receives the volume root paths through a memoized supplier. The volumes are only iterated when
 * the configurator first asks for roots.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.base.Joiner;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class WindowsSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory
    {
        private final TreePathFactory treePathFactory;

        public WindowsSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory)
            {
            this.treePathFactory = treePathFactory;
            }

        @Override
        public Iterable<SelectionModelConfigurator> createConfigurators(final Iterable<Volume> volumes,
                final Optional<WindowsSystemModel> systemModelOptional)
            {
            // Returns exactly one configurator, whatever volumes are given.
            return Collections.singleton(createNativeConfigurator(volumes, systemModelOptional));
            }

        private SelectionModelConfigurator createNativeConfigurator(final Iterable<Volume> volumes, final Optional<WindowsSystemModel> systemModelOptional)
            {
            // Memoized, so the first get walks every mount point of every volume and later calls
            // reuse that list; each mount path is joined with the platform separator character.
            Supplier<List<String>> roots = Suppliers.memoize(new com.google.common.base.Supplier<List<String>>()
                {
                @Override
                public List<String> get()
                    {
                    List<String> paths = Lists.newArrayList();
                    for (Volume volume : volumes)
                        {
                        for (TreePath mountPath : volume.getMountPoints())
                            {
                            paths.add(mountPath.getFullPath(Joiner.on(File.separatorChar)));
                            }
                        }
                    return paths;
                    }
                });

            return new WindowsSystemModelConfigurator(treePathFactory, roots, systemModelOptional);
            }
        }
