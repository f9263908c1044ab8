package com.jalvelio.dto.exclusions;

public class ProfiledExclusionsTransferModel {
}
