package com.jalvelio.dto.tray;

public class NotificationDto {
}
