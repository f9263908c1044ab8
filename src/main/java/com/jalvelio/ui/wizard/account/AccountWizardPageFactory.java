/*
 * Builds the account wizard's pages and turns what the user entered into the objects that create
 * or reconnect an account. The constructor decides which pages to hide and builds the page list
 * once. The wizard then asks createNextPage for each page by its position in the path. Before a
 * details, summary or result page is handed out, getData gathers every page's model into a map
 * keyed by type and fills gaps from the defaults. The reconnect flag captured at the details page
 * steers the command and the result model.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.EditStoragePlatformSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.PageFactory;
import com.jalvelio.ui.wizard.WizardPage;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;

public class AccountWizardPageFactory implements PageFactory {

	/**
	 * Page classes removed by initPages; getCreateAccountCommand also reads this set to tell
	 * whether the storage settings page was shown.
	 */
	private final Set<Class<? extends WizardPage>> hiddenPages = new HashSet<>( 5 );

  private final StringResource strRes;
  private final UiStyles.WizardStyle style;
  private final UiSettingsTransaction settings;
  private final DefaultsDto defaults;
  private final UiAccount account;
  private final EditStoragePlatformSetting editStoragePlatformSetting;
  private final CreateAccountActionFactory createAccountActionFactory;
  private final CreateAccountCommandFactory createAccountCommandFactory;
  private final SetupConnectionAction setupConnectionAction;

  private final UiProxyModelContext.ProxyModel proxyModel;

  /**
   * Index i holds the page shown at path position i; createNextPage replaces entries in place so
   * that later getData calls read the current pages.
   */
  private ArrayList<WizardPage> pages;

  /**
   * Set only when the details page is produced and false until then, so the command and result
   * model reflect the type chosen at that point.
   */
  private boolean reconnect;

  AccountWizardPageFactory(
			boolean displayResults,
    StringResource strRes,
    UiStyles.WizardStyle style,
    UiSettingsTransaction settings,
    DefaultsDto defaults,
    UiProxyModelContext.ProxyModel proxyModel,
    UiAccount account,
    EditStoragePlatformSetting editStoragePlatformSetting,
    CreateAccountActionFactory createAccountActionFactory,
    CreateAccountCommandFactory createAccountCommandFactory,
    SetupConnectionAction setupConnectionAction
  ) {
    this.strRes = strRes;
    this.style = style;
    this.settings = settings;
    this.defaults = defaults;
    this.proxyModel = proxyModel;
    this.account = account;
    this.editStoragePlatformSetting = editStoragePlatformSetting;
    this.createAccountActionFactory = createAccountActionFactory;
    this.createAccountCommandFactory = createAccountCommandFactory;
    this.setupConnectionAction = setupConnectionAction;
    detectHiddenPages();
    initPages( displayResults );
  }

  /**
   * AccountTypePage is hidden only together with SpSettingsPage and only when the defaults carry
   * no group key; AdditionalInfoPage is hidden when there are no custom fields.
   */
  private void detectHiddenPages() {
		if ( hideSpSettingsPage() ) {
			hiddenPages.add( SpSettingsPage.class );

			if ( !defaults.getAccountGroupKey().isPresent() ) {
				hiddenPages.add( AccountTypePage.class );
			}
		}
		if ( hideAdditionalInfoPage() ) {
			hiddenPages.add( AdditionalInfoPage.class );
		}
	}

  /**
   * Hidden only when editing is off and the defaults supply both server and group name. Example:
   * the setting is false and both values are present, so show is false and true is returned.
   */
  private boolean hideSpSettingsPage() {
		boolean changeable = editStoragePlatformSetting.getValue( settings );
		boolean show = changeable || !defaults.getAccountServer().isPresent() || !defaults.getAccountGroupName().isPresent();
		return !show;
	}

	private boolean hideAdditionalInfoPage() {
		return defaults.getCustomFields().isEmpty();
	}

  /**
   * Pages are added in a fixed order and hidden ones are then removed. The details page starts in
   * new-account mode and the summary page starts with no command; createNextPage replaces both.
   */
  private void initPages( boolean displayResults ) {
    ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
    pages.add( new SpSettingsPage( strRes, style, new SpSettingsModel( defaults ) ) );
    pages.add( new AccountTypePage( strRes, style ) );
    pages.add( new AccountDetailsPage( strRes, style, getAccountDetailsModel( false ), setupConnectionAction ) );
    pages.add( new AdditionalInfoPage( strRes, style, new AdditionalInfoModel( defaults )) );
    pages.add( new AccountSummaryPage( strRes, style, new AccountSummaryModel(), createAccountActionFactory, null ) );
    if ( displayResults ) {
      pages.add( new AccountResultPage( strRes, null ) );
    }
    pages.removeIf( page -> hiddenPages.contains( page.getClass() ) );

    this.pages = new ArrayList<>(pages);
  }

  /**
   * An empty path gives false.
   */
  @Override
  public boolean isLastPage( List<WizardPage> path ) {
    return
      path.size() != 0 &&
      path.get( path.size() - 1 ) instanceof AccountResultPage;
  }

  /**
   * Counts only the pages left after hiding whose needsProgress is true.
   */
  @Override
  public int getPageCount() {
    int count = 0;
    for ( WizardPage page : pages ) {
			if ( page.needsProgress() ) {
				count++;
			}
		}
		return count;
  }

  /**
   * The path length indexes the next page, so it must be below the page count. Example: with the
   * storage and type pages hidden, an empty path yields the details page.
   */
  @Override
  public WizardPage createNextPage( List<WizardPage> path ) {
    WizardPage nextPage = pages.get( path.size() );
    if ( AccountDetailsPage.class.equals( nextPage.getClass() ) ) {
      // When the type page is hidden, getData supplies a synthesized model instead.
      AccountTypeModel type = (AccountTypeModel)getData().get( AccountTypeModel.class );
      this.reconnect = type.isReconnect();
      // The page is rebuilt only when the mode changes, so a change of mode discards the details
      // already entered.
      if ( ((AccountDetailsPage)nextPage).getData().isReconnectMode() != reconnect ) {
        AccountDetailsModel model = getAccountDetailsModel( reconnect );
        nextPage = new AccountDetailsPage( strRes, style, model, setupConnectionAction );
        pages.set( path.size(), nextPage );
      }
    } else if ( AccountSummaryPage.class.equals( nextPage.getClass() ) ) {
      // Rebuilt on every visit so that its rows and command match the data entered so far.
      nextPage = new AccountSummaryPage( strRes, style, getAccountSummaryModel(), createAccountActionFactory, getCreateAccountCommand() );
    } else if ( AccountResultPage.class.equals( nextPage.getClass() ) ) {
      nextPage = new AccountResultPage( strRes, getAccountResultModel() );
    }

    pages.set( path.size(), nextPage );
    return nextPage;
  }

  private AccountDetailsModel getAccountDetailsModel( boolean reconnect ) {
    return new AccountDetailsModel( reconnect, defaults );
  }

  /**
   * The storage settings are always present because getData falls back to the defaults; the
   * password and key show only their length.
   */
  private AccountSummaryModel getAccountSummaryModel() {
    Map<Class<?>, Object> dataObjects = getData();

    AccountSummaryModel summaryModel = new AccountSummaryModel();

    SpSettingsModel spSettings = (SpSettingsModel)dataObjects.get( SpSettingsModel.class );
    summaryModel.addSection( strRes.getString( "ui.wizard.storage.platform.settings" ) );
    summaryModel.addNameValuePair( new Pair<>(
      strRes.getString( "ui.wizard.storage.platform.settings.address" ),
      spSettings.getAccountServerName()
    ) );
    summaryModel.addNameValuePair( new Pair<>(
      strRes.getString( "ui.wizard.storage.platform.settings.group" ),
      spSettings.getBackupGroupName()
    ) );

    AccountDetailsModel accountDetails = (AccountDetailsModel)dataObjects.get( AccountDetailsModel.class );
    summaryModel.addSection( strRes.getString( "ui.wizard.backup.account.summary.settings" ) );
    summaryModel.addNameValuePair( new Pair<>(
      strRes.getString( "ui.wizard.backup.account.summary.name" ),
      accountDetails.getAccountName()
    ) );
    summaryModel.addNameValuePair( new Pair<>(
      strRes.getString( "ui.wizard.backup.account.summary.password" ),
      mask( accountDetails.getPassword() )
    ) );
    summaryModel.addSection( strRes.getString( "ui.wizard.backup.account.summary.encryption" ) );
    summaryModel.addNameValuePair( new Pair<>(
      strRes.getString( "ui.wizard.backup.account.summary.encryption.key" ),
      mask( accountDetails.getEncryptionKey() )
    ) );

    return summaryModel;
  }

  /**
   * Writes one asterisk per character, and null gives an empty string. Example: a 6-character key
   * becomes "******".
   */
  private String mask( char[] chars ) {
    return Strings.repeat( "*", chars == null ? 0 : chars.length );
  }

  /**
   * Relies on reconnect having been set when the details page was reached; custom field values
   * arrive keyed by field name.
   */
  private CreateAccountCommand getCreateAccountCommand() {
    Map<Class<?>, Object> dataObjects = getData();

    AdditionalInfoModel additionalInfoModel = (AdditionalInfoModel)dataObjects.get( AdditionalInfoModel.class );
    Map<String, String> additionalInfo;
    if ( additionalInfoModel != null ) {
      additionalInfo = additionalInfoModel.getValues();
    } else {
      additionalInfo = Collections.emptyMap();
    }

    AccountDetailsModel accountDetails = (AccountDetailsModel)dataObjects.get( AccountDetailsModel.class );

    SpSettingsModel spSettings = (SpSettingsModel)dataObjects.get( SpSettingsModel.class );
    boolean spSettingsEditable = !hiddenPages.contains( SpSettingsPage.class );

    return createAccountCommandFactory.create(
      reconnect,
      settings,
      proxyModel,
      accountDetails,
      spSettings,
      spSettingsEditable,
      additionalInfo
    );
  }

  /**
   * A reconnect result carries only the flag; a new account adds the formatted limit from the
   * summary model, the account name and the group name.
   */
  private AccountResultModel getAccountResultModel() {
    Map<Class<?>, Object> dataObjects = getData();

    AccountResultModel resultModel = new AccountResultModel();

    if ( reconnect ) {
      resultModel.setReconnect( true );
    } else {
      AccountSummaryModel summaryModel = (AccountSummaryModel)dataObjects.get( AccountSummaryModel.class );
      resultModel.setLimit( summaryModel.getLimit() );

      AccountDetailsModel accountDetails = (AccountDetailsModel)dataObjects.get( AccountDetailsModel.class );
      resultModel.setUser( accountDetails.getAccountName() );

      SpSettingsModel spSettings = (SpSettingsModel)dataObjects.get( SpSettingsModel.class );
      resultModel.setGroup( spSettings.getBackupGroupName() );
    }

    return resultModel;
  }

  /**
   * Builds a new map on each call in page order, so a later page with the same data type
   * overwrites an earlier one, and pages with null data are skipped. The fallbacks below mean that
   * the storage settings, account type and additional info keys are always present.
   */
  private Map<Class<?>, Object> getData() {
    Map<Class<?>, Object> result = new HashMap<>();

    for ( WizardPage page : pages ) {
			Object data = page.getData();
			if ( data == null ) {
				continue;
			}
			result.put( page.getDataType( data ), data );
		}

    if ( !result.containsKey( SpSettingsModel.class ) ) {
			// The storage settings page was hidden, so its default server, create key and group
			// name are used.
			SpSettingsModel defaultSpSettings = new SpSettingsModel( defaults );
			defaultSpSettings.setAccountServerName( defaultSpSettings.defaultAccountServerName() );
			defaultSpSettings.setBackupGroupCreateKey( defaultSpSettings.defaultBackupGroupCreateKey() );
			defaultSpSettings.setBackupGroupName( defaultSpSettings.defaultBackupGroupName() );

			result.put( SpSettingsModel.class, defaultSpSettings );
		}

    SpSettingsModel spSettings = (SpSettingsModel)result.get( SpSettingsModel.class );
    if ( !result.containsKey( AccountTypeModel.class ) ) {
      // Reads the create key when called, not now; a null or empty key gives true, which
      // createNextPage reads as reconnect mode.
      result.put(AccountTypeModel.class, (AccountTypeModel)() -> {
        char[] key = spSettings.getBackupGroupCreateKey();
        return (key == null) || (key.length == 0);
      });
    }

    if ( !result.containsKey( AdditionalInfoModel.class ) ) {
			result.put( AdditionalInfoModel.class, new AdditionalInfoModel( defaults ) );
		}

    return result;
  }

  @Override
  public Action getCancelAction( JComponent parent, Action defaultAction, List<WizardPage> path ) {
    return new CancelAccountWizardAction( strRes, parent, defaultAction, account );
  }

  @Override
  public void canceled( List<WizardPage> path ) {
  }

  @Override
  public void finished( List<WizardPage> path ) {
  }
}
