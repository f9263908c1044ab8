package com.jalvelio.backup;

public class IndexCleanupService {
}
