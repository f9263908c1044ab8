package com.jalvelio.scan;

/**
 * Reads a stubbed item whose data is being brought back.
 */
public interface ItemRehydrationInput extends ItemInput {
}
