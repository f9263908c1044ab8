/*
 * Holds the server address, group name and group key entered on an account settings wizard page,
 * gives the page its starting values from a DefaultsDto, and checks each input. The page fills its
 * fields from the default methods, copies edits back through the setters, and calls the three
 * validate methods. Each validate method throws a ValidationException carrying a UiText resource
 * for the first rule that fails.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpSettingsModel {
    private final DefaultsDto defaults;

    private String accountServerName;
    private String backupGroupName;
    private char[] backupGroupCreateKey;

    SpSettingsModel(DefaultsDto defaults) {
        this.defaults = defaults;
    }

    /**
     * A trailing ":443" port is cut at the last colon, so "srv:443" becomes "srv", while
     * "srv:8443" and addresses with other ports are returned unchanged; a missing default gives
     * "".
     */
    String defaultAccountServerName() {
        var defaultAccount = defaults.getAccountServer().orElse("");
        if (!Strings.isNullOrEmpty(defaultAccount) && defaultAccount.endsWith(":443")) {
            defaultAccount = defaultAccount.substring(0, defaultAccount.lastIndexOf(":"));
        }
        return defaultAccount;
    }

    String defaultBackupGroupName() {
        return defaults.getAccountGroupName().orElse("");
    }

    /**
     * A missing key gives an empty array rather than null, so callers can build a String from the
     * result directly.
     */
    char[] defaultBackupGroupCreateKey() {
        return defaults.getAccountGroupKey().orElse("").toCharArray();
    }

    String getAccountServerName() {
        return accountServerName;
    }

    void setAccountServerName(String accountServerName) {
        this.accountServerName = accountServerName;
    }

    String getBackupGroupName() {
        return backupGroupName;
    }

    void setBackupGroupName(String backupGroupName) {
        this.backupGroupName = backupGroupName;
    }

    char[] getBackupGroupCreateKey() {
        return backupGroupCreateKey;
    }

    void setBackupGroupCreateKey(char[] backupGroupCreateKey) {
        this.backupGroupCreateKey = backupGroupCreateKey;
    }

    /**
     * The group key is left out of the text, so only the address and group name appear.
     */
    @Override
    public String toString() {
        return "SpSettingsModel{" + "accountServerName='" + accountServerName + '\'' + ", backupGroupName='"
                + backupGroupName + '\'' + '}';
    }

    /**
     * Length must be 2 to 200 characters inclusive, and a null text fails with a
     * NullPointerException from length(). Only text made of digits and dots gets the extra IPv4
     * check: "10.0.0" passes the first pattern but fails the second and is rejected, while any
     * text with a letter, such as "srv1", skips it.
     */
    void validateServerName(String text) throws ValidationException {
        if (text.length() < 2) {
            throw new ValidationException(UiText.resource("ui.wizard.storage.platform.settings.address.too.short"));
        }
        if (text.length() > 200) {
            throw new ValidationException(UiText.resource("ui.wizard.storage.platform.settings.address.too.long"));
        }

        // Matches when the whole text is digits and dots only, which marks it as an attempted
        // numeric address.
        Pattern attemptedIPAddressPattern = Pattern.compile("[\\d\\.]+\\.*");
        Matcher matcher = attemptedIPAddressPattern.matcher(text);
        if (matcher.matches()) {
            // validate IP
            final String IPADDRESS_PATTERN = "\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
                    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
                    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
                    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
            Pattern ipAddressPattern = Pattern.compile(IPADDRESS_PATTERN);
            Matcher ipMatcher = ipAddressPattern.matcher(text);
            if (!ipMatcher.matches()) {
                throw new ValidationException(
                        UiText.resource("ui.wizard.storage.platform.settings.address.invalid.ip"));
            }
        }
    }

    void validateGroupName(String text) throws ValidationException {
        if (text.length() < 2) {
            throw new ValidationException(UiText.resource("ui.wizard.storage.platform.settings.group.too.short"));
        }
        if (text.length() > 200) {
            throw new ValidationException(UiText.resource("ui.wizard.storage.platform.settings.group.too.long"));
        }
    }

    /**
     * Counts characters of the key array with the same 2 to 200 bounds as the other inputs.
     */
    void validateGroupKey(char[] password) throws ValidationException {
        if (password.length < 2) {
            throw new ValidationException(UiText.resource("ui.wizard.storage.platform.settings.group.key.too.short"));
        }
        if (password.length > 200) {
            throw new ValidationException(UiText.resource("ui.wizard.storage.platform.settings.group.key.too.long"));
        }
    }
}
