package com.jalvelio.deletions;

public enum DeletionItemChecker {
    ;
}
