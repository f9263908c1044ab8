package com.jalvelio.dto.locations;

public class LocationComparisonTransferModel {
}
