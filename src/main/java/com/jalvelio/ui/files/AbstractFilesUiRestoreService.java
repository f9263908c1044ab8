/*
 * Gives file views a base FilesUiRestoreService in which the include, exclude, remove and clear
 * calls for a single computer, network, node or item do nothing. The list-based calls report every
 * given entry as succeeded and none as failed. The only real work is loading: load passes the
 * container's requester and the tree entries to a FilesUiFilesLoaderService built from the images
 * given to the constructor.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.selection.ItemNameFilter;

import java.util.List;
import java.util.stream.Stream;

abstract class AbstractFilesUiRestoreService implements FilesUiRestoreService {

  /**
   * Created once per instance from the constructor's images and used only by load.
   */
  private final FilesUiFilesLoaderService loaderService;

  AbstractFilesUiRestoreService(FilesUiImages images) {
    loaderService = new FilesUiFilesLoaderService(images);
  }

  /**
   * Every single-object operation from here to load has an empty body, so calling it changes no
   * rule or state. Since the class is abstract and these methods are not final, subclasses can
   * override them.
   */
  @Override
  public void include(FilesUiComputer computer) {
  }

  @Override
  public void remove(FilesUiComputer computer) {
  }

  @Override
  public void clear(FilesUiComputer computer) {
  }

  @Override
  public void include(FilesUiNetwork network) {
  }

  @Override
  public void remove(FilesUiNetwork network) {
  }

  @Override
  public void clear(FilesUiNetwork network) {
  }

  @Override
  public void include(FilesUiNode node) {
  }

  @Override
  public void include(FilesUiNode node, ItemNameFilter filter) {
  }

  @Override
  public void exclude(FilesUiNode node) {
  }

  @Override
  public void exclude(FilesUiNode node, ItemNameFilter filter) {
  }

  @Override
  public void remove(FilesUiNode node) {
  }

  @Override
  public void remove(FilesUiNode node, ItemNameFilter filter) {
  }

  @Override
  public void clear(FilesUiNode node) {
  }

  @Override
  public void include(FilesUiItem item) {
  }

  @Override
  public void exclude(FilesUiItem item) {
  }

  @Override
  public void remove(FilesUiItem item) {
  }

  /**
   * Returns whatever the loader produces for the container's requester and the given stream. The
   * stream is handed on as is, so it is consumed by the loader and cannot be reused by the caller.
   */
  @Override
  public List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(
      FilesUiContainer container, Stream<? extends FilesUiTreeEntry> entries) {
    return loaderService.load(container.getRequester(), entries);
  }

  /**
   * All the list-based operations keep one rule: each given entry is appended to succeeded, failed
   * is never touched, and no other state changes. An empty entries list adds nothing.
   */
  @Override
  public void include(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

  @Override
  public void exclude(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

  @Override
  public void remove(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

  @Override
  public void clear(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

  /**
   * The filter argument is ignored here, so these variants behave exactly like the unfiltered list
   * operations above.
   */
  @Override
  public void include(
      ItemNameFilter filter,
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

  @Override
  public void exclude(
      ItemNameFilter filter,
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

  @Override
  public void remove(
      ItemNameFilter filter,
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    succeeded.addAll(entries);
  }

}
