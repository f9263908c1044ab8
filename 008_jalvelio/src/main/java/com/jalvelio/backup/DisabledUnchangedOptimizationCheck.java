package com.jalvelio.backup;

public class DisabledUnchangedOptimizationCheck {
}
