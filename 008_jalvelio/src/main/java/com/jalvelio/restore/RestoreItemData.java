package com.jalvelio.restore;

public class RestoreItemData {
}
