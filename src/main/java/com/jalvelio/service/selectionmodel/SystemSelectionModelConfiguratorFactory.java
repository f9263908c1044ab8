/*
 * Declares a factory that turns volumes and an optional Windows system model into selection model
 * configurators, plus a Creator that builds such a factory from a set of tree paths. Composite
 * passes one call to each wrapped factory in the order given and joins their results into a single
 * list, so configurators from the first factory come first. The static from method is shorthand
 * for building that composite.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.collect.Streams;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface SystemSelectionModelConfiguratorFactory {
    Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                             Optional<WindowsSystemModel> systemModelOptional);

    interface Creator {
        SystemSelectionModelConfiguratorFactory create(Set<TreePath> treePaths);
    }

    /**
     * Simple composite of multiple SystemSelectionModelConfiguratorFactory's that creates a flat stream of
     * SelectionModelConfiguration objects from all of the configuration factories. Only provides method to create a
     * list of configurators.
     */
    class Composite implements SystemSelectionModelConfiguratorFactory {
        final List<SystemSelectionModelConfiguratorFactory> configuratorFactories;

        Composite(SystemSelectionModelConfiguratorFactory... factories) {
            // Arrays.asList wraps the varargs array as a fixed-size list; calling with no
            // factories gives a composite that returns an empty list.
            configuratorFactories = Arrays.asList(factories);
        }

        @Override
        public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                                        Optional<WindowsSystemModel> systemModelOptional) {
            // Every factory gets the same volumes and model; Streams::stream turns each returned
            // Iterable into a stream for flatMap, so results [a, b] and [c] become [a, b, c].
            return configuratorFactories
                    .stream()
                    .map(factory -> factory.createConfigurators(volumes, systemModelOptional))
                    .flatMap(Streams::stream)
                    .collect(Collectors.toList());
        }
    }

    static Composite from(SystemSelectionModelConfiguratorFactory... factories) {
        return new Composite(factories);
    }
}
