/*
 * Serves GET /settings/default by returning the name-to-value map that DefaultSettingsService
 * produces, which Spring serializes as a JSON object.
 */
package com.jalvelio.agentservice.web.settings;

import com.jalvelio.agentservice.service.DefaultSettingsService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/default")
public class DefaultSettingsController {
    private final DefaultSettingsService defaultSettingService;

    @Autowired
    public DefaultSettingsController(DefaultSettingsService defaultSettingService) {
        this.defaultSettingService = defaultSettingService;
    }

    @RequestMapping(method = RequestMethod.GET)
    public Map<String, String> getDefaultSettings() {
        return defaultSettingService.getDefaultSettings();
    }
}
