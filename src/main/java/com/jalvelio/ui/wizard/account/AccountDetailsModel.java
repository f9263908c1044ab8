/*
 * Holds the account name, password and encryption key typed on the account details page, and
 * checks them against length, character and confirmation rules. The constructor fixes once which
 * confirmations apply: reconnect mode needs none, while a new account always needs the key
 * confirmed and needs the password confirmed only when the defaults ask for it. The page writes
 * the field values in through the setters when its data is read, and calls the three validate
 * methods when checking input. Each failed check throws a ValidationException built from a UI text
 * resource key.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.validation.ValidationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

class AccountDetailsModel {


    /**
     * True when reconnecting to an existing account; it turns off both confirmations and makes
     * defaultUsername return null.
     */
    private final boolean reconnectMode;
    private final DefaultsDto defaults;

    /**
     * Both flags are final and set in the constructor; the page reads them to decide whether to
     * lay out the confirm fields, and the validators read them to decide whether to compare
     * against the confirm value.
     */
    private final boolean confirmPassword;
    private final boolean confirmKey;

    private String accountName;
    /**
     * The setters keep the caller's array and the getters hand back that same array, so the page
     * and this model share one buffer, hence the SpotBugs suppressions.
     */
    private char[] password;
    private char[] encryptionKey;

    AccountDetailsModel(boolean reconnectMode, DefaultsDto defaults) {
        super();
        this.reconnectMode = reconnectMode;
        this.defaults = defaults;
        if (reconnectMode) {
            confirmPassword = false;
            confirmKey = false;
        } else {
            confirmPassword = defaults.isConfirmPassword();
            confirmKey = true;
        }
    }

    boolean isReconnectMode() {
        return reconnectMode;
    }

    String getAccountName() {
        return accountName;
    }

    void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    char[] getPassword() {
        return password;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    void setPassword(char[] password) {
        this.password = password;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    char[] getEncryptionKey() {
        return encryptionKey;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    void setEncryptionKey(char[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * Tries, in order, the configured default account name, the local host name and the user.name
     * system property, and falls back to an empty string; an UnknownHostException skips straight
     * to the system property.
     */
    String defaultUsername() {
        if (reconnectMode) return null;
        try {
            String accountName = defaults.getDefaultAccountName().orElse(null);
            if (accountName != null) return accountName;
            InetAddress address = InetAddress.getLocalHost();
            accountName = address.getHostName();
            if (accountName != null) return accountName;
        } catch (UnknownHostException e) {
            // ignore
        }
        String accountName = System.getProperty("user.name");
        // An empty string rather than null, so a new account never gets a null suggestion.
        if (accountName == null) accountName = "";
        return accountName;
    }

    boolean isConfirmPassword() {
        return confirmPassword;
    }

    boolean isConfirmKey() {
        return confirmKey;
    }

    /**
     * Accepts 3 to 250 characters, each a letter, a digit or one of @ . space _ -; for example
     * "ab" fails as too short, "jane.doe@home" passes, and "a+b" fails on the '+'. The name must
     * not be null.
     */
    void validateAccountName(String userName) throws ValidationException {
        if (userName.length() < 3)
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.too.short"));
        if (userName.length() > 250)
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.too.long"));
        for (int i = 0; i < userName.length(); i++) {
            char ch = userName.charAt(i);
            if (Character.isLetterOrDigit(ch) && !(ch == '&' || ch == '*' || ch == '/' || ch == '\\')) continue;
            if (ch == '@' || ch == '.' || ch == ' ' || ch == '_' || ch == '-') continue;
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.invalid"));
        }
    }

    void validatePassword(char[] password, char[] confirm) throws ValidationException {
        // Length is checked before the confirmation, so a 3-character password reports too short
        // even when the confirm field differs.
        if (password.length < 4)
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.password.too.short"));
        if (password.length > 255)
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.password.too.long"));
        // Arrays.equals compares content; when confirmation is off, the confirm array is ignored
        // entirely.
        if (confirmPassword && !Arrays.equals(password, confirm))
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.passwords.mismatch"));

    }

    /**
     * Same pattern as the password, with a length range of 8 to 55 characters; a 7-character key
     * fails as too short whatever the confirm field holds.
     */
    void validateKey(char[] key, char[] confirm) throws ValidationException {
        if (key.length < 8)
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.key.too.short"));
        if (key.length > 55)
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.key.too.long"));
        if (confirmKey && !Arrays.equals(key, confirm))
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.keys.mismatch"));
    }
}
