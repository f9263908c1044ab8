/*
 * Result of an encryption key change, holding the old and new key strings; both are plain mutable
 * Strings and stay null until their setters run.
 */
package com.jalvelio.dto.tasks;

public class ChangeEncryptionKeySuccess extends TaskSuccessResult {
    private String oldEncryptionKey;
    private String newEncryptionKey;

    public String getOldEncryptionKey() {
        return oldEncryptionKey;
    }

    public void setOldEncryptionKey(String oldEncryptionKey) {
        this.oldEncryptionKey = oldEncryptionKey;
    }

    public String getNewEncryptionKey() {
        return newEncryptionKey;
    }

    public void setNewEncryptionKey(String newEncryptionKey) {
        this.newEncryptionKey = newEncryptionKey;
    }
}
