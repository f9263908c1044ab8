/*
 * Reports whether insight scans may run, based on the remote-tunnel discovery-disabled setting,
 * which is read from the injected setting store on each call.
 */
package com.jalvelio.agentservice.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.InsightScanService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.RemoteTunnelDiscoveryDisabledSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InsightScanServiceImpl implements InsightScanService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsightScanServiceImpl.class);
    private final StringResource strRes;
    private final RemoteTunnelDiscoveryDisabledSetting discoveryDisabledSetting;
    private final SettingStore settingStore;

    @Autowired
    InsightScanServiceImpl(StringResource strRes, RemoteTunnelDiscoveryDisabledSetting discoveryDisabledSetting,
                           SettingStore settingStore) {
        this.strRes = strRes;
        this.discoveryDisabledSetting = discoveryDisabledSetting;
        this.settingStore = settingStore;
    }

    @Override
    public boolean isEnabled() {

        // When the setting is true, scans are off and the reason is logged at info level on every
        // check.
        if (discoveryDisabledSetting.getValue(settingStore)) {
            LOGGER.info(strRes.getString("analysis.insight.scan.disabled"));
            return false;
        }
        return true;
    }
}
