/*
 * Answers GET /defaults by reading the model from the defaults service and copying its account
 * server, group, default account name, password-confirmation flag and custom fields into a DTO for
 * the client.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.defaults.DefaultsModel;
import com.jalvelio.agentservice.defaults.DefaultsService;
import com.jalvelio.dto.account.DefaultsDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/defaults")
public class DefaultsController {

    private final DefaultsService defaultsService;

    @Autowired
    public DefaultsController(DefaultsService defaultsService) {
        this.defaultsService = defaultsService;
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public DefaultsDto getDefaults() {
        DefaultsModel model = defaultsService.getModel();
        // The DTO constructor takes its values by position, so the argument order here must match
        // its parameter order.
        return new DefaultsDto(model.getAccountServer(), model.getAccountGroupName(), model.getAccountGroupKey(),
                model.getDefaultAccountName(), model.isConfirmPassword(), model.getCustomFields());
    }
}
