/*
 * Operating systems a location applies to; ALL matches every OS in Deleter.
 */
package com.jalvelio.backup5.updater.deleter.model;

/**
 * Location platform.
 */
public enum LocationPlatform
{
    ALL, LINUX, WINDOWS
}
