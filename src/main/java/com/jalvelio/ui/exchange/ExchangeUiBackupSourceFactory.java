/*
 * Builds the Exchange backup view from a transfer model already in hand: the shared service
 * converts it into a server tree, and the single injected view receives that model before it is
 * returned. Each call therefore replaces the model on the same view instance.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.dto.exchange.ExchangeTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExchangeUiBackupSourceFactory {

  private final ExchangeUiBackupView view;
  private final ExchangeUiBackupService service;

  @Autowired public ExchangeUiBackupSourceFactory(
      ExchangeUiBackupView view,
      ExchangeUiBackupService service) {

    this.view = view;
    this.service = service;
  }

  public ExchangeUiView create(ExchangeTransferModel transferModel) {
    view.setModel(service.getExchangeUiServer(transferModel));
    return view;
  }
}
