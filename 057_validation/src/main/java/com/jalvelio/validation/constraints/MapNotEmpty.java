package com.jalvelio.validation.constraints;

public @interface MapNotEmpty {
}
