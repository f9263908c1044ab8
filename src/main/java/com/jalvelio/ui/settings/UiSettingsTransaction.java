/*
 * Public face of a settings transaction. It can only be obtained from
 * ConnectedUiSettings.beginTransaction, because its constructor is package-private. Every call
 * delegates to UiSettingsTransactionInternal, so setters change only local state until commit.
 */
package com.jalvelio.ui.settings;

import java.util.Map;

public class UiSettingsTransaction implements UiSettings {
    private final UiSettingsTransactionInternal transaction;

    UiSettingsTransaction(UiSettingsTransactionInternal transaction) {
        this.transaction = transaction;
    }

    @Override
    public boolean getBoolean(String name) {
        return transaction.getBoolean(name);
    }

    @Override
    public int getInteger(String name) {
        return transaction.getInteger(name);
    }

    @Override
    public String getString(String name) {
        return transaction.getString(name);
    }

    @Override
    public void setBoolean(String name, Boolean value) {
        transaction.setBoolean(name, value);
    }

    @Override
    public void setInteger(String name, Integer value) {
        transaction.setInteger(name, value);
    }

    @Override
    public void setString(String name, String value) {
        transaction.setString(name, value);
    }

    @Override
    public Map<String, String> getAll() {
        return transaction.getAll();
    }

    @Override
    public boolean isProfiled(String name) {
        return transaction.isProfiled(name);
    }

    /**
     * Refreshes only the profile from the server; local edits and the last committed state are
     * left as they are.
     */
    public void reload() {
        transaction.reload();
    }

    /**
     * Sends one patch holding the keys that changed since the last commit, or since the
     * transaction began.
     */
    public void commit() {
        transaction.commit();
    }
}
