package com.jalvelio.agentframework.defaultsettings;

/**
 * This class lists all the keys available to override the defaults for the 
 * application.  You are not required to specify any of these keys.
 */
public class AppDefaultKeys {

	/**
	 * Returns a string with the value "HASH".
	 */
	public static final String LOCKDOWN_HASH_STR = "HASH";

	/**
	 * Returns a boolean that represents whether the user can change their
	 * password via the 'Change Password' action.
	 */
	public static final String CHANGE_PASSWORD_BOOL = "CHANGEPASSWORD";

	/**
	 * Returns a boolean that represents whether the user can create a new
	 * key during the activation process.
	 */
	public static final String CREATE_KEY_STR = "CREATE_KEY";

	/**
	 * Returns a boolean that represents whether to display the 'Confirm Password'
	 * field in the 'Change Password' dialog.
	 */
	public static final String CONFIRM_PASSWORD_BOOL = "CONFIRMPASSWORD";

	/**
	 * Returns a boolean that represents whether to detect proxies from the browser.
	 */
	public static final String DETECT_BROWSER_PROXY_BOOL = "BROWSER_PROXY";

	/**
	 * Returns the random number generator strategy.
	 */
    public static final String RNG_STRATEGY_STR = "RNG";

	/**
	 * Returns the server you will be logging into.
	 */
	public static final String NAME_SERVER_STR = "SSL_SERVER";
	
	/**
	 * returns the storage server url
	 */
	public static final String STORAGE_SERVER_STR = "STORAGE_SERVER";
	
	/**
	 * Returns whether or not CRL checking is on or off.
	 */
    public static final String CRL_CHECK_BOOL = "CRL_CHECK";

	/**
	 * Returns a String with the value "HTTP_PROXY".
	 */
	public static final String HTTP_PROXY_SERVER_STR = "HTTP_PROXY";

	/**
	 * String with the value "SOCKS".
	 */
	public static final String SOCKS_PROXY_SERVER_STR = "SOCKS";

	/**
	 * Returns an int that represents the font size to use.
	 */
	public static final String FONT_SIZE_INT = "font.size";

	/**
	 * Returns a string with the name of the font to use.
	 */
	public static final String FONT_FACE_STR = "font.face";

	/**
	 * Returns the incoming bandwidth limit.
	 */
	public static final String CONNECTION_RX_LIMIT_INT = "connection.rx.limit";
	
	/**
	 * Returns the outgoing bandwidth limit.
	 */
	public static final String CONNECTION_TX_LIMIT_INT = "connection.tx.limit";

	/**
	 * Returns the CONNECTION value
	 */
	public static final String CONNECTION_TYPE_STR = "CONNECTION";
	
	/**
	 * Returns the group name value for user
	 */
	public static final String GROUP_NAME_STR = "GROUP_NAME";
	
	/**
	 * Returns the look and feel to use
	 */
	public static final String LOOK_AND_FEEL = "LOOK_AND_FEEL";
	
	/**
	 * Like every constant here this is only a property key name. It has no _STR, _BOOL or _INT
	 * suffix, so the name does not say what type the value is.
	 */
	public static final String CUSTOM_FIELDS="CUSTOM_FIELDS";
	
	/**
	 * Optional, like every key here. Stored defaults hold the key string itself, so renaming the
	 * constant is harmless but changing the string stops existing entries from being found.
	 */
	public static final String DEFAULT_ACCOUNT = "DEFAULT_ACCOUNT";
}
