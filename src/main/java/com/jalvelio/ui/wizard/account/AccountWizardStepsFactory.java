/*
 * A Spring component that holds the collaborators shared by every account wizard and combines them
 * with each run's defaults, settings transaction and proxy model into a new page factory.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.EditStoragePlatformSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountWizardStepsFactory {

	private final StringResource strRes;
	private final UiStyles uiStyles;
	private final UiAccount uiAccount;
	private final EditStoragePlatformSetting editStoragePlatformSetting;
	private final CreateAccountActionFactory createAccountActionFactory;
	private final CreateAccountCommandFactory createAccountCommandFactory;
	private final SetupConnectionAction setupConnectionAction;

	/**
	 * Constructor injection; these instances are passed unchanged into every page factory.
	 */
	@Autowired
	public AccountWizardStepsFactory(
    StringResource strRes,
    UiStyles uiStyles,
    UiAccount uiAccount,
    EditStoragePlatformSetting editStoragePlatformSetting,
    CreateAccountActionFactory createAccountActionFactory,
    CreateAccountCommandFactory createAccountCommandFactory,
    SetupConnectionAction setupConnectionAction) {
		this.strRes = strRes;
		this.uiStyles = uiStyles;
		this.uiAccount = uiAccount;
		this.editStoragePlatformSetting = editStoragePlatformSetting;
		this.createAccountActionFactory = createAccountActionFactory;
		this.createAccountCommandFactory = createAccountCommandFactory;
		this.setupConnectionAction = setupConnectionAction;
	}

  /**
   * Each call returns a separate factory, so the hidden pages, the page list and the reconnect
   * state are never shared between wizard runs. displayResults decides whether a result page is
   * appended; the wizard style is read from the injected styles on each call.
   */
  public AccountWizardPageFactory create(
      boolean displayResults,
      DefaultsDto defaults,
      UiSettingsTransaction transaction,
      UiProxyModelContext.ProxyModel proxyModel) {
    return new AccountWizardPageFactory(
      displayResults,
      strRes,
      uiStyles.getWizard(),
      transaction,
      defaults,
      proxyModel,
      uiAccount,
      editStoragePlatformSetting,
      createAccountActionFactory,
      createAccountCommandFactory,
      setupConnectionAction
    );
  }

}
