package com.jalvelio.dto.capita;

public class CapitaVerifyServerModel {
}
