package com.jalvelio.backup.statistics;

public class Tracker {
}
