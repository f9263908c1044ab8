package com.jalvelio.dto.filters;

public class FiltersModel {
}
