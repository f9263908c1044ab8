/*
 * Carries proxy settings between the UI and the REST service: put turns the UI model into a
 * transfer DTO through the translator and sends it by HTTP PUT, while get fetches the DTO by HTTP
 * GET and wraps it as a UI model. Both calls build the URL from the endpoint's base URI each time.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.ui.proxy.UiProxyModelContext.ProxyModel;
import com.jalvelio.ui.rest.RestEndPoint;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Reads and writes proxy settings at the base URI's "/proxy".
 */
@Component
public class UiProxyModelRestEndPointImpl implements UiProxyModelRestEndPoint
{

  private final RestTemplate restTemplate;

  private final RestEndPoint restEndPoint;

  private final UiProxyModelDtoTranslator dtoTranslator;

  @Autowired
  UiProxyModelRestEndPointImpl(RestTemplate restTemplate, RestEndPoint restEndPoint, UiProxyModelDtoTranslator dtoTranslator) {
    this.restTemplate = restTemplate;
    this.restEndPoint = restEndPoint;
    this.dtoTranslator = dtoTranslator;
  }

  @Override
  public void put(@Nonnull ProxyModel model) {
    // The translator's DTO gives protocol HTTP only when the proxy is enabled, so a disabled model
    // is sent with an empty protocol.
    restTemplate.put(restEndPoint.getBaseUri() + "/proxy", dtoTranslator.translateToDto(model));
  }

  /**
   * The returned model starts unmodified and without a password, as the translator builds it.
   */
  @Override
  public ProxyModel get() {
    // Any present protocol in the response becomes the HTTP proxy type.
    ProxyTransferModel dataTransferModel = restTemplate.getForObject(restEndPoint.getBaseUri() + "/proxy", ProxyTransferModel.class);
    return dtoTranslator.translateFromDto(dataTransferModel);
  }
}
