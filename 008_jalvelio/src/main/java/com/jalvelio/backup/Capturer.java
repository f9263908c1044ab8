package com.jalvelio.backup;

public interface Capturer {
}
