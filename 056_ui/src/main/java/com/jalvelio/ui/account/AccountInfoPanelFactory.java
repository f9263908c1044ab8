package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.model.UiStyles;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Builds the account information panels; the about box shows the values left-aligned next to their
 * labels, with the account limit.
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
        return new AccountInfoPanel(strRes, uiStyles, false, true, false, account);
    }
}
