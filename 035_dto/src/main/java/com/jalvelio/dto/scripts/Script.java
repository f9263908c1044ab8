package com.jalvelio.dto.scripts;

public interface Script {
}
