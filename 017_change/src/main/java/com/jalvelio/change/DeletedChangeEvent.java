package com.jalvelio.change;

public class DeletedChangeEvent {
}
