package com.jalvelio.system.osx;

import com.jalvelio.common.system.AbstractSystemService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * macOS sets no HOSTNAME variable for services, so the host name comes from the local host
 * address instead.
 */
public class OsxSystemService extends AbstractSystemService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OsxSystemService.class);

    @Override
    public String getHostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            LOGGER.warn("Could not get the host name", ex);
            return null;
        }
    }
}
