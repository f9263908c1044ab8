package com.jalvelio.restore;

public class RestoreDate {
}
