package com.jalvelio.dto.update;

public class Updates {
}
