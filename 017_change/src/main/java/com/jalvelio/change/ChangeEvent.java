package com.jalvelio.change;

public interface ChangeEvent {
}
