/*
 * Pairs ten values, five from before the change and five from after: the account id, encryption
 * key, account server address, licence id set and optional Application Insights settings. A
 * listener compares each old getter with its new counterpart to see which part changed. The
 * constructor stores every reference as given. It copies no set and checks no argument for null,
 * so even an Optional field can be null if a caller passes one.
 */
package com.jalvelio.common;

import com.talrotro.telemetry.ApplicationInsightsSettings;

import java.util.Optional;
import java.util.Set;

/**
 * Posted on the event bus when the connected account, its key, server, licences or telemetry
 * settings changed; holds the values before and after.
 */
public final class AccountChangedEvent {

    private final String oldAccountId;
    private final String oldEncryptionKey;
    private final String oldAccountServerAddress;
    /**
     * The same Set object the constructor received, so changes made to it elsewhere show up in the
     * event as well.
     */
    private final Set<Integer> oldLicenses;
    private final Optional<ApplicationInsightsSettings> oldAppInsightsSettings;
    private final String newAccountId;
    private final String newEncryptionKey;
    private final String newAccountServerAddress;
    private final Set<Integer> newLicenses;
    private final Optional<ApplicationInsightsSettings> newAppInsightsSettings;

    /**
     * The arguments come in two groups of five in the same order, old values first and then new
     * ones. Swapping the groups would invert every comparison a listener makes.
     */
    public AccountChangedEvent(String oldAccountId, String oldEncryptionKey, String oldAccountServerAddress,
                               Set<Integer> oldLicenses, Optional<ApplicationInsightsSettings> oldAppInsightsSettings,
                               String newAccountId, String newEncryptionKey, String newAccountServerAddress,
                               Set<Integer> newLicenses, Optional<ApplicationInsightsSettings> newAppInsightsSettings) {
        this.oldAccountId = oldAccountId;
        this.oldEncryptionKey = oldEncryptionKey;
        this.oldAccountServerAddress = oldAccountServerAddress;
        this.oldLicenses = oldLicenses;
        this.oldAppInsightsSettings = oldAppInsightsSettings;
        this.newAccountId = newAccountId;
        this.newEncryptionKey = newEncryptionKey;
        this.newAccountServerAddress = newAccountServerAddress;
        this.newLicenses = newLicenses;
        this.newAppInsightsSettings = newAppInsightsSettings;
    }

    public String getOldAccountId() {
        return oldAccountId;
    }

    public String getOldEncryptionKey() {
        return oldEncryptionKey;
    }

    public String getOldAccountServerAddress() {
        return oldAccountServerAddress;
    }

    /**
     * Returns the stored set itself rather than a copy, so whoever holds it sees, and can cause,
     * changes to the event's licences.
     */
    public Set<Integer> getOldLicenses() {
        return oldLicenses;
    }

    public Optional<ApplicationInsightsSettings> getOldAppInsightsSettings() {
        return oldAppInsightsSettings;
    }

    public String getNewAccountId() {
        return newAccountId;
    }

    public String getNewEncryptionKey() {
        return newEncryptionKey;
    }

    public String getNewAccountServerAddress() {
        return newAccountServerAddress;
    }

    public Set<Integer> getNewLicenses() {
        return newLicenses;
    }

    public Optional<ApplicationInsightsSettings> getNewAppInsightsSettings() {
        return newAppInsightsSettings;
    }
}
