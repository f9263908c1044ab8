package com.jalvelio;

public interface VolumeMountsResult {
}
