package com.jalvelio.backup.tracking;

public class FeatureStatsAccumulatorService {
}
