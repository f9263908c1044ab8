package com.jalvelio.backup.layout;

public class LayoutDetailEditor {
}
