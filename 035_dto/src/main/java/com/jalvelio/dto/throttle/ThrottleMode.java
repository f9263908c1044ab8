package com.jalvelio.dto.throttle;

public enum ThrottleMode {
}
