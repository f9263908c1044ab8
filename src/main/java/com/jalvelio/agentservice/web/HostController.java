/*
 * Exposes host state under /host. A GET reports whether a restart is pending, wrapped in a
 * transfer model, and two metered-connection endpoints delegate to the injected metered connection
 * service: one runs detection and one says whether detection is supported. Both collaborators
 * arrive through the constructor and sit in final fields, so the controller holds no mutable state
 * of its own.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.dto.host.HostStateTransferModel;
import com.jalvelio.service.network.metered.MeteredConnection;
import com.talrotro.network.uwp.HostInfoException;
import com.talrotro.restart.RestartPendingToken;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/host")
public class HostController {

    private final RestartPendingToken restartPendingToken;
    private final MeteredConnection meteredConnectionService;

    @Autowired
    public HostController(RestartPendingToken restartPendingToken, MeteredConnection meteredConnectionService) {
        this.restartPendingToken = restartPendingToken;
        this.meteredConnectionService = meteredConnectionService;
    }

    /**
     * No path is given, so this handles GET on /host itself.
     */
    @GetMapping
    public HostStateTransferModel getState() {
        // Reports only whether a restart is pending.
        return new HostStateTransferModel(restartPendingToken.isRequired());
    }

    /**
     * This is POST even though it only reads state.
     */
    @RequestMapping(value = "/metered", method = RequestMethod.POST)
    public ResponseEntity<?> meteredCheck() throws HostInfoException {
        // HostInfoException from detection is not caught and propagates out of the handler.
        return ResponseEntity.ok(new MeteredModel(meteredConnectionService.isMeteredConnectionDetected()));
    }

    /**
     * Returns the bare boolean as the body, unlike the POST /metered endpoint, which wraps its
     * result in a MeteredModel.
     */
    @RequestMapping(value = "/metered/supported", method = RequestMethod.GET)
    public boolean isMeteredCheckSupported() {
        return meteredConnectionService.isSupported();
    }
}
