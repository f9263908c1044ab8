package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.util.Collections;
import java.util.Optional;

/**
 * POSIX factory that returns one PosixSystemModelConfigurator, whatever volumes or Windows model
 * are passed.
 */
public class PosixSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {

   private final TreePathFactory treePathFactory;

   public PosixSystemSelectionModelConfiguratorFactory(final TreePathFactory treePathFactory) {
      this.treePathFactory = treePathFactory;
   }

   @Override
   public Iterable<SelectionModelConfigurator> createConfigurators(final Iterable<Volume> volumes, final Optional<WindowsSystemModel> systemModelOptional) {
      // Collections.singleton gives an immutable one-element Iterable. Each call builds a new
      // configurator that shares this factory's TreePathFactory.
      return Collections.singleton(new PosixSystemModelConfigurator(this.treePathFactory));
   }
}
