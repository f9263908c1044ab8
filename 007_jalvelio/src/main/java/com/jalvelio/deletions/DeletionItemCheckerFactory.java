package com.jalvelio.deletions;

public class DeletionItemCheckerFactory {
}
