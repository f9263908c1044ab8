package com.jalvelio.dto.capita;

public enum CapitaModule {
}
