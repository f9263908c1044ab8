/*
 * Logs startup diagnostics about the host: a warning when the OS version is unsupported, and info
 * lines on hardware AES support and hypervisor presence. check() runs the three checks in a fixed
 * order; each one only logs and returns nothing. Message texts come from StringResource keys, and
 * their placeholders are filled by SLF4J arguments.
 */
package com.jalvelio.agentservice.host;

import com.jalvelio.cloud.HostInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.platform.PlatformInfoService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostPlatformChecks {

    private final static Logger LOGGER = LoggerFactory.getLogger(HostPlatformChecks.class);

    private final HostInfo hostInfo;

    private final StringResource strRes;

    private final PlatformInfoService platformInfoService;

    /**
     * All three collaborators are required, and a null argument fails fast with a
     * NullPointerException that names it.
     */
    public HostPlatformChecks(PlatformInfoService platformInfoService, HostInfo hostInfo, StringResource strRes) {

        Preconditions.checkNotNull(platformInfoService, "platformInfoService");
        Preconditions.checkNotNull(hostInfo, "hostInfo");
        Preconditions.checkNotNull(strRes, "strRes");

        this.platformInfoService = platformInfoService;
        this.hostInfo = hostInfo;
        this.strRes = strRes;
    }

    public void check() {
        checkifOperatingSystemVersionSupported();
        checkIfAesInstructionsAvailable();
        checkIfVirtualMachine();
    }

    private void checkifOperatingSystemVersionSupported() {


        if (!platformInfoService.isSupported()) {
            Optional<String> minimumVersionName = platformInfoService.getMinimumOsName();
            // The warning is skipped when the service cannot name a minimum version, so an
            // unsupported OS can go unlogged. The message takes the full OS name and the minimum
            // name as its two arguments.
            if (minimumVersionName.isPresent()) {
                LOGGER.warn(strRes.getString("windows.version.is.unsupported"), platformInfoService.getOsFullName(), minimumVersionName.get());
            }
        }


    }

    private void checkIfAesInstructionsAvailable() {
        java.util.Optional<Boolean> aesSupported = hostInfo.isAesSupported();
        // An empty value means support is unknown, and nothing is logged; true and false each log
        // their own message.
        if (aesSupported.isPresent()) {
            if (aesSupported.get()) {
                LOGGER.info(strRes.getString("this.computer.supports.hardware.aes.acceleration"));
            } else {
                LOGGER.info(strRes.getString("this.computer.does.not.support.hardware.aes.acceleration"));
            }
        }
    }

    private void checkIfVirtualMachine() {
        java.util.Optional<Boolean> virtualised = hostInfo.isVirtualised();
        // Only a positive result is logged; false and unknown stay silent.
        if (virtualised.isPresent() && virtualised.get()) {
            LOGGER.info(strRes.getString("this.computer.is.running.on.a.hypervisor"));
        }
    }
}
