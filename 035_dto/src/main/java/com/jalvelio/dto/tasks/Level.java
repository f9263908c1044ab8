package com.jalvelio.dto.tasks;

public enum Level {
    WARNING, ERROR, FATAL
}
