/*
 * Lays out account details as label and value rows in two columns and keeps a plain-text copy of
 * them. The constructor fills each row from the optional account. A missing group or server is
 * replaced by a resource text, and a missing name by an empty string. The setters later replace
 * only the shown value. Constructor flags choose the value alignment, an extra account-limit row
 * and a window-colored background.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.model.UiStyles;

import java.awt.SystemColor;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AccountInfoPanel extends JPanel {
    private final StringResource strRes;
    private final UiStyles colors;

    private final JLabel groupNameLabel;
    private final JLabel accountServerLabel;
    private final JLabel storageServerLabel;
    private final JLabel accountNameLabel;

    private final JLabel accountLimitValueLabel; // may not exist

    /**
     * Each label adds its text and a space, and each value adds its text and CRLF. The setters
     * never update it.
     */
    private final StringBuilder accountInfoText;


    AccountInfoPanel(StringResource strRes,
                     UiStyles colors,
                     boolean alignValuesRight,
                     boolean showAccountLimit,
                     boolean alternateColour,
                     Optional<AccountDto> account) {
        this.strRes = strRes;
        this.colors = colors;
        accountInfoText = new StringBuilder();

        MigLayout layout;

        if (alignValuesRight) {
            // wrap 2 starts a new row after every second component, pairing each createLabel with
            // the following addValue. This variant adds a 20-pixel gap and left-aligns the value
            // column.
            layout = new MigLayout("ins 0, wrap 2", "[]20[align left]");
        } else {
            layout = new MigLayout("ins 0, wrap 2");
        }
        setLayout(layout);

        // The group fallback is built only when the account is absent. The server fallbacks below
        // use orElse, so they are looked up every time.
        String groupname = account.map(AccountDto::getGroup)
                .orElseGet(() -> strRes.format("ui.account.unknown.group"));
        String username = account.map(AccountDto::getName).orElse("");

        String accountServer = account.map(AccountDto::getAccountServer)
                .map(this::ensurePortIsPresent)
                .orElse(strRes.getString("ui.account.unknown.accountserver"));
        // The storage server is itself optional, so flatMap treats a present account without one
        // the same as a missing account.
        String storageServer = account.flatMap(AccountDto::getStorageServer)
                .map(this::ensurePortIsPresent)
                .orElse(strRes.getString("ui.account.unknown.storageserver"));

        add(createLabel("ui.account.info.account.name"));
        // Name and group are uppercased both here and in their setters, so updates look like the
        // initial values.
        accountNameLabel = addValue("username", username.toUpperCase());

        add(createLabel("ui.account.info.group.name"));
        groupNameLabel = addValue("groupname", groupname.toUpperCase());

        add(createLabel("ui.account.info.account.server"));
        accountServerLabel = addValue("account_server", accountServer);

        add(createLabel("ui.account.info.storage.server"));
        storageServerLabel = addValue("storage_server", storageServer);

        if (showAccountLimit) {
            add(createLabel("ui.account.info.account.limit"));
            // The value shows only the unit text until setAccountLimit replaces it.
            accountLimitValueLabel = addValue("accountLimit", "MB");
        } else {
            accountLimitValueLabel = null;
        }

        if (alternateColour) {
            setBackground(SystemColor.window);
        }
    }

    /**
     * Ensures that address contains a port number. If the address has no port number,
     * the default port number 443 is appended.
     *
     * @param address Address to check for the presence of a port number.
     * @return Address with port number included.
     */
    private String ensurePortIsPresent(String address) {
        // For example "host" becomes "host:443" and "host:8443" stays as it is; any colon is taken
        // to mean a port is present.
        if (!address.contains(":")) {
            return address + ":443";
        }
        return address;
    }

    private JLabel createLabel(String resourceName) {
        String text = strRes.getString(resourceName);
        JLabel label = new JLabel(text);
        accountInfoText.append(text).append(" ");

        // Labels are named "#" plus the resource key, and values "#" plus the given component
        // name.
        label.setName("#" + resourceName);

        return label;
    }

    private JLabel addValue(String componentName, String value) {
        accountInfoText.append(value).append("\r\n");
        JLabel valueLabel = new JLabel(value);
        valueLabel.setName("#" + componentName);
        valueLabel.setForeground(colors.getOptionsValueForeground());
        add(valueLabel);
        return valueLabel;
    }

    public void setAccountName(String accountName) {
        accountNameLabel.setText(accountName.toUpperCase());
    }

    public void setGroupName(String groupName) {
        groupNameLabel.setText(groupName.toUpperCase());
    }

    public void setAccountServer(String accountServer) {
        accountServerLabel.setText(accountServer);
    }

    public void setStorageServer(String storageServer) {
        storageServerLabel.setText(storageServer);
    }

    public void setAccountLimit(String limit) {
        // Without the limit row this call does nothing.
        if (accountLimitValueLabel == null) return;
        accountLimitValueLabel.setText(limit);
    }

    /**
     * Returns the live builder, not a copy, so appending to it changes the panel's stored text.
     */
    public StringBuilder getAccountInfoText() {
        return accountInfoText;
    }
}
