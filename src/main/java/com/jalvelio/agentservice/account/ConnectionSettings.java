/*
 * Holds an account's connection settings in final fields and converts them to and from two
 * Properties sets. The defaults set carries the group key, group name and account server. The
 * connection set carries account identity, password, encryption key, offline-server flag, dial-up
 * options, registration status and licence numbers. The Properties constructor reads both sets,
 * and toDefaultProperties and toConnectionProperties write them back out. Dial-up settings exist
 * only when the dial flag is "on"; otherwise the field is null and the connection is written as
 * LAN.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.service.account.DialupSettings;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

class ConnectionSettings {
	/**
	 * Status strings for USER_STATUS. Only an exact REGISTERED reads as registered, and an
	 * unregistered account is written back as EVALUATION.
	 */
	static final String REGISTERED = "registered";
	static final String EVALUATION = "evaluation";

	private final String groupName;

	private final String groupKey;
	private final String accountId;
	private final String accountName;
	private final String password;
	private final String encryptionKey;
	private final String accountServer;
	private final DialupSettings dialupSettings;

	private final boolean registered;
	private final boolean offlineAccountServerAllowed;
	private final Set<Integer> accountLicenses;

	ConnectionSettings(
			final String groupName, final String groupKey, final String accountId, final String accountName,
			final String password, final String encryptionKey, final String accountServer,
			final DialupSettings dialupSettings, final boolean registered,
			final boolean offlineAccountServerAllowed, final Set<Integer> accountLicenses
	) {
		this.groupName = groupName;
		this.groupKey = groupKey;
		this.accountId = accountId;
		this.accountName = accountName;
		this.password = password;
		this.encryptionKey = encryptionKey;
		this.accountServer = accountServer;
		this.dialupSettings = dialupSettings;
		this.registered = registered;
		this.offlineAccountServerAllowed = offlineAccountServerAllowed;
		this.accountLicenses = accountLicenses;
	}

	/**
	 * Any missing key leaves its string field null. The string fields are not checked here.
	 */
	ConnectionSettings(final Properties def, final Properties con) {
		this.groupKey = def.getProperty("CREATE_KEY");
		this.groupName = def.getProperty("GROUP_NAME");
		this.accountServer = def.getProperty("SSL_SERVER");
		this.accountName = con.getProperty(AccountSetting.ACCOUNT_NAME.getPropertyCode());
		this.accountId = con.getProperty(AccountSetting.ACCOUNT_GUID.getPropertyCode());
		this.password = con.getProperty(AccountSetting.PASSWORD.getPropertyCode());
		this.encryptionKey = con.getProperty(AccountSetting.KEY.getPropertyCode());
		// Only "true" in any letter case enables it. An absent value or any other text gives
		// false.
		this.offlineAccountServerAllowed = "true".equalsIgnoreCase(
				con.getProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode())
		);

		// The dial-up connection, user and password are read only when DIAL is exactly "on".
		// Otherwise the field is null.
		if ("on".equals(con.getProperty(AccountSetting.DIAL.getPropertyCode()))) {
			String connection = con.getProperty(AccountSetting.USE_DIALUP.getPropertyCode());
			String username = con.getProperty(AccountSetting.DIALUP_USER.getPropertyCode());
			String password = con.getProperty(AccountSetting.DIALUP_PASS.getPropertyCode());
			this.dialupSettings = new DialupSettings(connection, username, password);
		} else {
			this.dialupSettings = null;
		}

		// The match is case-sensitive, so "Registered", "evaluation" or an absent value all give
		// false.
		this.registered = REGISTERED.equals(con.getProperty(AccountSetting.USER_STATUS.getPropertyCode()));
		// For example, "1, 2,x" becomes {1, 2}.
		this.accountLicenses = convertStringToSet(con.getProperty(AccountSetting.ACCOUNT_LICENCES.getPropertyCode()));
	}

	/**
	 * Properties rejects null values, so groupKey, groupName and accountServer must all be
	 * non-null here.
	 */
	Properties toDefaultProperties() {
		final Properties properties = new Properties();
		properties.setProperty("CREATE_KEY", groupKey);
		properties.setProperty("GROUP_NAME", groupName);
		properties.setProperty("SSL_SERVER", accountServer);
		return properties;
	}

	/**
	 * Values go in through put, and Properties rejects nulls. Account name, id, password, key and
	 * the dial-up fields must therefore be non-null.
	 */
	Properties toConnectionProperties() {
		final Properties properties = new Properties();
		properties.put(AccountSetting.ACCOUNT_NAME.getPropertyCode(), accountName);
		properties.put(AccountSetting.ACCOUNT_GUID.getPropertyCode(), accountId);
		properties.put(AccountSetting.PASSWORD.getPropertyCode(), password);
		properties.put(AccountSetting.KEY.getPropertyCode(), encryptionKey);
		// Writes "true" or "false", which the constructor's case-insensitive check reads back
		// unchanged.
		properties.setProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), offlineAccountServerAllowed ? "true" : "false");

		// LAN and DIAL are written as complementary flags: one is "on" and the other is empty. The
		// constructor reads only DIAL.
		if (dialupSettings != null) {
			properties.put(AccountSetting.LAN.getPropertyCode(), "");
			properties.put(AccountSetting.DIAL.getPropertyCode(), "on");
			properties.put(AccountSetting.USE_DIALUP.getPropertyCode(), dialupSettings.getConnection());
			properties.put(AccountSetting.DIALUP_USER.getPropertyCode(), dialupSettings.getUsername());
			properties.put(AccountSetting.DIALUP_PASS.getPropertyCode(), dialupSettings.getPassword());
		} else {
			properties.put(AccountSetting.LAN.getPropertyCode(), "on");
			properties.put(AccountSetting.DIAL.getPropertyCode(), "");
		}

		if (registered) {
			properties.put(AccountSetting.USER_STATUS.getPropertyCode(), REGISTERED);
		} else {
			properties.put(AccountSetting.USER_STATUS.getPropertyCode(), EVALUATION);
		}
		// Joins with a bare comma, and the order follows the set's iteration. An empty set gives
		// "", which convertStringToSet reads back as an empty set because the single empty piece
		// fails to parse.
		properties.put(AccountSetting.ACCOUNT_LICENCES.getPropertyCode(), Joiner.on(',').join(accountLicenses));

		return properties;
	}

	/**
	 * Builds a new credentials object on each call from the account id and encryption key.
	 */
	public AccountCredentials getCredentials() {
		return new AccountCredentials(getAccountId(), getEncryptionKey());
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isRegistered() {
		return registered;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public String getAccountServer() {
		return accountServer;
	}

	public DialupSettings getDialupSettings() {
		return dialupSettings;
	}

	public Set<Integer> getAccountLicenses() {
		return accountLicenses;
	}

	/**
	 * A null input gives the shared immutable empty set. Otherwise each comma-separated piece is
	 * trimmed and parsed, and non-numeric pieces are dropped. Duplicates collapse, so "5, 7,abc,5"
	 * becomes {5, 7}.
	 */
	private Set<Integer> convertStringToSet(final String licences) {
		if (licences != null) {
			final Iterable<String> stringlicences = Splitter.on(',').split(licences);
			final Set<Integer> intLicenses = new HashSet<>();
			for (final String license : stringlicences) {
				try {
					intLicenses.add(Integer.parseInt(license.trim()));
				} catch (final NumberFormatException e) {
					// ignore silently
				}
			}
			return intLicenses;
		} else {
			return Collections.emptySet();
		}
	}
}
