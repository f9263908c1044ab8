package com.jalvelio.dto.web;

public enum FilterField {
}
