package com.jalvelio.validation.response;

public enum FieldUnit {
}
