package com.jalvelio.wib;

/**
 * Whether FSR mode should be enabled.
 */
public interface FsrEnabledSetting {
    /**
     * Check whether FSR mode should be enabled
     *
     * @return <tt>true</tt> when FSR mode should be enabled, <tt>false</tt> otherwise.
     */
    boolean isEnabled();
}
