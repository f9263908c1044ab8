package com.jalvelio.dto.web;

public class BackupInfoExtended {
}
