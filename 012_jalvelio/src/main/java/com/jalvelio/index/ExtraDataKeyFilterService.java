package com.jalvelio.index;

public class ExtraDataKeyFilterService {
}
