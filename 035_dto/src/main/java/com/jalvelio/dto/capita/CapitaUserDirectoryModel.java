package com.jalvelio.dto.capita;

public class CapitaUserDirectoryModel {
}
