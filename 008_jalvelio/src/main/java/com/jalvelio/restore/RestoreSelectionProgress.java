package com.jalvelio.restore;

public enum RestoreSelectionProgress {
    ;
}
