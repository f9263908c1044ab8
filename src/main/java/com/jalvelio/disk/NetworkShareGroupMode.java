package com.jalvelio.disk;

/**
 * How network shares are grouped into devices: NONE gives each share its own device, SERVER one
 * device per server and ALL one device for all shares. Shares on different devices are scanned in
 * parallel.
 */
public enum NetworkShareGroupMode {
    NONE, SERVER, ALL
}
