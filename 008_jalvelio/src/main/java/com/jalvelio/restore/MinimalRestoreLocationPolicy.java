package com.jalvelio.restore;

public class MinimalRestoreLocationPolicy {
}
