package com.jalvelio.service.locations;

import com.jalvelio.dto.locations.LocationsTransferModel;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a client's request to move locations into a checked move.
 */
public interface MoveLocationsModelConverterFactory {
    Converter<LocationsTransferModel, MoveLocationsModel> dtoToMoveLocationsModelConverter();
}
