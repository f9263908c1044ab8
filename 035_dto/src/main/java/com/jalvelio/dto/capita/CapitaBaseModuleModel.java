package com.jalvelio.dto.capita;

public class CapitaBaseModuleModel {
}
