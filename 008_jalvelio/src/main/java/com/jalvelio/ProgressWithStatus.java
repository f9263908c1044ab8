package com.jalvelio;

public interface ProgressWithStatus {
}
