package com.jalvelio.payload;

public enum HeartbeatResult {
    ;
}
