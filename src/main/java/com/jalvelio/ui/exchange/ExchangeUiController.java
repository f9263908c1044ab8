/*
 * Operations an Exchange tree controller offers its view: attaching the view, seeding or loading
 * the server model, selection actions on an entry, forget checks, the VSS check, and context menu
 * requests at a given position.
 */
package com.jalvelio.ui.exchange;

import java.util.Optional;

interface ExchangeUiController
{
  void setView(ExchangeUiView view);

  void init(Optional<ExchangeUiServer> model);

  void loadModel();

  boolean isForgetSupported();

  boolean mayForget(ExchangeUiTreeEntry entry);

  void include(ExchangeUiTreeEntry entry);

  void exclude(ExchangeUiTreeEntry entry);

  void remove(ExchangeUiTreeEntry entry);

  void clear(ExchangeUiTreeEntry entry);

  void forget(ExchangeUiTreeEntry entry);

  void checkFileVssEnabled();

  void showContextMenu(int x, int y, ExchangeUiTreeEntry entry);
}
