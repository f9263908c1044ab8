/*
 * Reads and replaces the proxy setting under /proxy. GET fetches the service's ProxyModel and
 * converts it to a transfer DTO. PUT converts the incoming DTO back into a ProxyModel and passes
 * it to the service. The two injected converters run in opposite directions and are told apart
 * only by their generic types.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.service.proxy.ProxyModelFeatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/proxy")
public class ProxyController {
    private final ProxyModelFeatureService service;
    /**
     * Converter from the stored model to the outgoing DTO, used only by GET.
     */
    private final Converter<ProxyModel, ProxyTransferModel> proxyModelToDtoTranslator;
    /**
     * Converter from the request DTO back to the stored model, used only by PUT.
     */
    private final Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelTranslator;

    @Autowired
    ProxyController(ProxyModelFeatureService service,
                    Converter<ProxyModel, ProxyTransferModel> proxyModelToDtoTranslator,
                    Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelTranslator) {
        this.service = service;
        this.proxyModelToDtoTranslator = proxyModelToDtoTranslator;
        this.dtoToProxyModelTranslator = dtoToProxyModelTranslator;
    }

    /**
     * The stored model is converted to the proxy transfer DTO on each call.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ProxyTransferModel get() {
        return proxyModelToDtoTranslator.convert(service.getProxyModel());
    }

    /**
     * Replaces the whole proxy setting with the converted body and answers 204 with no content.
     */
    @RequestMapping(method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void put(@RequestBody ProxyTransferModel transferModel) {
        // Conversion runs before the service is called, so if the converter throws, setProxyModel
        // is never reached and the stored setting stays as it was.
        service.setProxyModel(dtoToProxyModelTranslator.convert(transferModel));
    }
}
