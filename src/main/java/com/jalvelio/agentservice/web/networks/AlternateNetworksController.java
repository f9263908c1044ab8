package com.jalvelio.agentservice.web.networks;

import com.jalvelio.service.config.conditions.NotWindowsCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered only where NotWindowsCondition holds, in place of NetworksController: network shares
 * are Windows-only, so every network request is refused with 403 and nothing is stored.
 */
@RestController
@RequestMapping("/networks")
@Conditional(NotWindowsCondition.class)
public class AlternateNetworksController {

    @RequestMapping({"", "/**"})
    public Object refuse() throws NetworksUnsupportedException {
        throw new NetworksUnsupportedException();
    }

    @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Network volumes unsupported")
    private static class NetworksUnsupportedException extends Exception {
    }
}
