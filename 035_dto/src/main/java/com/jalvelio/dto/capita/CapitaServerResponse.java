package com.jalvelio.dto.capita;

public enum CapitaServerResponse {
}
