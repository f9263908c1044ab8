package com.jalvelio.check;

public class VolumeChecks {
}
