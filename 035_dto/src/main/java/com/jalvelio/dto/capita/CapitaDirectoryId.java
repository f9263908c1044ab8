package com.jalvelio.dto.capita;

public enum CapitaDirectoryId {
}
