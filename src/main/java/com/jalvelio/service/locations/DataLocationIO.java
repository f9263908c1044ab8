package com.jalvelio.service.locations;

/**
 * The data location, as the move of the service's folders reads and changes it.
 */
public interface DataLocationIO extends DataLocation, LocationSettingIO {
}
