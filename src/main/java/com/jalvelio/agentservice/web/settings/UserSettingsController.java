/*
 * Exposes read and write endpoints for settings under /settings, each a thin pass-through to
 * UnsafeSettingMapper. They cover listing all values, reading one by name, writing many from a
 * JSON map, writing one from the path or from the raw body, and resetting one. Write and reset
 * handlers reply 204 No Content, and any IOException from the mapper propagates unhandled.
 */
package com.jalvelio.agentservice.web.settings;

import com.jalvelio.agentservice.settings.UnsafeSettingMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings")
public class UserSettingsController {
    private final UnsafeSettingMapper unsafeSettingMapper;

    @Autowired
    public UserSettingsController(UnsafeSettingMapper unsafeSettingMapper) {
        this.unsafeSettingMapper = unsafeSettingMapper;
    }

    @RequestMapping(method = RequestMethod.GET)
    public Map<String, String> listSettings() {
        return unsafeSettingMapper.toMapOfAllSettingValues();
    }

    @RequestMapping(value = "/{name}", method = RequestMethod.GET)
    public String getSetting(@PathVariable String name) {
        return unsafeSettingMapper.getValue(name);
    }

    /**
     * PATCH and PUT on the bare /settings path share this handler, so both apply every entry of
     * the JSON object through setValues.
     */
    @RequestMapping(method = {RequestMethod.PATCH, RequestMethod.PUT})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setSettings(@RequestBody Map<String, String> settings) throws IOException {
        unsafeSettingMapper.setValues(settings);
    }

    @RequestMapping(value = "/{name}/{value}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setSettingViaParam(@PathVariable String name, @PathVariable String value) throws IOException {
        // The value segment is URL-decoded a second time after Spring's own path decoding. So
        // a%252Fb arrives as a%2Fb and is stored as a/b, and a '+' in the segment becomes a space.
        unsafeSettingMapper.setValue(name, URLDecoder.decode(value, StandardCharsets.UTF_8.toString()));
    }

    @RequestMapping(value = "/{name}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setSettingViaBody(@PathVariable String name, @RequestBody String value) throws IOException {
        unsafeSettingMapper.setValue(name, value);
    }

    @RequestMapping(value = "/{name}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteSetting(@PathVariable String name) throws IOException {
        unsafeSettingMapper.reset(name);
    }
}
