package com.jalvelio.service.locations;

/**
 * The logs location, as the move of the service's folders reads and changes it.
 */
public interface LogsLocationIO extends LogsLocation, LocationSettingIO {
}
