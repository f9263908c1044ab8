/*
 * Declares one Spring component: a string setting whose fixed key and default are passed to the
 * StringSetting constructor when Spring creates it.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class ClientLastReportedVersionSetting extends StringSetting {

    public static final String KEY = "client.lastReportedVersion";
    public static final String DEFAULT = "";

    public ClientLastReportedVersionSetting() {
        super(KEY, DEFAULT);
    }
}
