package com.jalvelio.dto.email;

public class EmailNotificationModel {
}
