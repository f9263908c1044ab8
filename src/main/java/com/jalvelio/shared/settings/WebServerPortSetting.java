/*
 * Spring component for an integer setting stored under service.rpc-server.localhost.port, whose
 * default is 9092.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class WebServerPortSetting extends IntegerSetting {

    public static final String KEY = "service.rpc-server.localhost.port";

    public WebServerPortSetting() {
        super(KEY, 9092);
    }
}
