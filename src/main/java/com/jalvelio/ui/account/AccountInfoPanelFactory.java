package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.model.UiStyles;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Builds the account information panels. The about box shows the values left-aligned next to their
 * labels, without the account limit, which the account details do not carry.
 */
@Component
public class AccountInfoPanelFactory {
    private final StringResource strRes;
    private final UiStyles uiStyles;

    public AccountInfoPanelFactory(StringResource strRes, UiStyles uiStyles) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
    }

    public AccountInfoPanel createAboutBoxPanel(Optional<AccountDto> account) {
        return new AccountInfoPanel(strRes, uiStyles, false, false, false, account);
    }

    /** The options dialog's account page shows the values aligned in a column. */
    public AccountInfoPanel createOptionsPagePanel(Optional<AccountDto> account) {
        return new AccountInfoPanel(strRes, uiStyles, true, false, false, account);
    }
}
