package com.jalvelio.dto.capita;

public enum CapitaTask {
}
