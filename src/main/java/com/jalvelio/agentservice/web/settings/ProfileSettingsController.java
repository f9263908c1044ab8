/*
 * Serves GET /settings/profile by returning the name-to-value map built by ProfileSettingsFactory,
 * serialized as JSON.
 */
package com.jalvelio.agentservice.web.settings;

import com.jalvelio.common.ProfileSettingsFactory;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/profile")
public class ProfileSettingsController {
    private final ProfileSettingsFactory settingsFactory;

    @Autowired
    public ProfileSettingsController(ProfileSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    @RequestMapping(method = RequestMethod.GET)
    public Map<String, String> getProfiledSettings() throws IOException {
        return settingsFactory.get();
    }
}
