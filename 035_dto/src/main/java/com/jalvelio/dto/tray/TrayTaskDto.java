package com.jalvelio.dto.tray;

public class TrayTaskDto {
}
