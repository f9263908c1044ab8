/*
 * Checks account details field by field against length limits and returns the first failure as an
 * AccountDetailsValidationResponse. The public validate overloads run the private checks in a
 * fixed order: server name, group name, optional group key, account name, password, key. Each
 * private check tests null first, then the lower bound, then the upper bound, so a null value
 * never reaches length(). All limits are inclusive.
 */
package com.jalvelio.agentservice.account;

public class AccountDetailsValidation {

	/**
	 * Always includes the group key check; call the seven-argument form with false to skip it.
	 */
	public static AccountDetailsValidationResponse validate(String serverName,
															String groupName,
															String groupKey,
															String accountName,
															String accountPassword,
															String key) {
		return validate(serverName,
				groupName,
				groupKey,
				accountName,
				accountPassword,
				key,
				true);
	}

	/**
	 * Returns at the first check that is not VALIDATED, so each call reports only one problem. For
	 * example, a null server name with a short password yields SERVER_NAME_NULL, and the password
	 * is not looked at until the earlier fields pass.
	 */
	public static AccountDetailsValidationResponse validate(String serverName,
														  String groupName,
														  String groupKey,
														  String accountName,
														  String acountPassword,
														  String key,
														  boolean validateGroupKey) {
		AccountDetailsValidationResponse result = validateServerName(serverName);
		if (result != AccountDetailsValidationResponse.VALIDATED) return result;
		result = validateGroupName(groupName);
		if (result != AccountDetailsValidationResponse.VALIDATED) return result;
		// When false, groupKey is ignored entirely and may be null.
		if (validateGroupKey) {
			result = validateGroupKey(groupKey);
			if (result != AccountDetailsValidationResponse.VALIDATED) return result;
		}
		result = validateAccountName(accountName);
		if (result != AccountDetailsValidationResponse.VALIDATED) return result;
		result = validateAccountPassword(acountPassword);
		if (result != AccountDetailsValidationResponse.VALIDATED) return result;
		result = validateAccountKey(key);
		if (result != AccountDetailsValidationResponse.VALIDATED) return result;
		return AccountDetailsValidationResponse.VALIDATED;
	}

	/**
	 * Accepts 2 to 200 characters: a one-character name gives SERVER_NAME_SHORT, a 201-character
	 * name gives SERVER_NAME_LONG.
	 */
	private static AccountDetailsValidationResponse validateServerName(String name) {
		if (name == null) return AccountDetailsValidationResponse.SERVER_NAME_NULL;
		if (name.length() < 2) return AccountDetailsValidationResponse.SERVER_NAME_SHORT;
		if (name.length() > 200) return AccountDetailsValidationResponse.SERVER_NAME_LONG;
		return AccountDetailsValidationResponse.VALIDATED;
	}

	/**
	 * Same 2 to 200 character range as the server name.
	 */
	private static AccountDetailsValidationResponse validateGroupName(String name) {
		if (name == null) return AccountDetailsValidationResponse.GROUP_NAME_NULL;
		if (name.length() < 2) return AccountDetailsValidationResponse.GROUP_NAME_SHORT;
		if (name.length() > 200) return AccountDetailsValidationResponse.GROUP_NAME_LONG;
		return AccountDetailsValidationResponse.VALIDATED;
	}
	
	/**
	 * Same 2 to 200 range; it is only reached when validateGroupKey is true.
	 */
	private static AccountDetailsValidationResponse validateGroupKey(String groupKey) {
		if (groupKey == null) return AccountDetailsValidationResponse.GROUP_KEY_NULL;
		if (groupKey.length() < 2) return AccountDetailsValidationResponse.GROUP_KEY_SHORT;
		if (groupKey.length() > 200) return AccountDetailsValidationResponse.GROUP_KEY_LONG;
		return AccountDetailsValidationResponse.VALIDATED;
	}

	/**
	 * Accepts 3 to 250 characters.
	 */
	private static AccountDetailsValidationResponse validateAccountName(String accountName) {
		if (accountName == null) return AccountDetailsValidationResponse.ACCOUNT_NAME_NULL;
		if (accountName.length() < 3) return AccountDetailsValidationResponse.ACCOUNT_NAME_SHORT;
		if (accountName.length() > 250) return AccountDetailsValidationResponse.ACCOUNT_NAME_LONG;
		return AccountDetailsValidationResponse.VALIDATED;
	}

	/**
	 * Accepts 4 to 255 characters; an empty string is not null, so it fails as
	 * ACCOUNT_PASSWORD_SHORT.
	 */
	private static AccountDetailsValidationResponse validateAccountPassword(String accountPassword) {
		if (accountPassword == null) return AccountDetailsValidationResponse.ACCOUNT_PASSWORD_NULL;
		if (accountPassword.length() < 4) return AccountDetailsValidationResponse.ACCOUNT_PASSWORD_SHORT;
		if (accountPassword.length() > 255) return AccountDetailsValidationResponse.ACCOUNT_PASSWORD_LONG;
		return AccountDetailsValidationResponse.VALIDATED;
	}

	/**
	 * Accepts 8 to 55 characters: a 7-character key gives ACCOUNT_KEY_SHORT and a 56-character key
	 * gives ACCOUNT_KEY_LONG.
	 */
	private static AccountDetailsValidationResponse validateAccountKey(String key) {
		if (key == null) return AccountDetailsValidationResponse.ACCOUNT_KEY_NULL;
		if (key.length() < 8) return AccountDetailsValidationResponse.ACCOUNT_KEY_SHORT;
		if (key.length() > 55) return AccountDetailsValidationResponse.ACCOUNT_KEY_LONG;
		return AccountDetailsValidationResponse.VALIDATED;
	}
	
}
