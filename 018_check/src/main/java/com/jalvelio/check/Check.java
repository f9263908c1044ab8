package com.jalvelio.check;

public interface Check {
}
