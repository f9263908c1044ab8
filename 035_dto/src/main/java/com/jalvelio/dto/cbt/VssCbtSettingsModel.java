package com.jalvelio.dto.cbt;

public class VssCbtSettingsModel {
}
