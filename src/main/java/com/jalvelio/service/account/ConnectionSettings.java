/*
 * Holds one account's connection values and converts them to and from two Properties sets: the
 * group defaults (create key, group name and account server) and the per-account connection
 * properties. The Properties constructor parses stored text, turning flags, user status, licence
 * lists and the Application Insights block into typed fields. toDefaultProperties and
 * toConnectionProperties write those fields back under the same keys. All fields are final, and
 * the licence set and optional settings are kept as passed in.
 */
package com.jalvelio.service.account;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.cloud.AccountCredentials;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.ApplicationInsightsLoggerSettings;
import com.talrotro.telemetry.ApplicationInsightsSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * One account's connection values, split across the group defaults and the per-account connection
 * properties, with the Application Insights settings the platform gave the account.
 */
public class ConnectionSettings {
    /**
     * The two values written for the user status; on reading, only the exact REGISTERED value
     * counts as registered, so EVALUATION or any other value means unregistered.
     */
    static final String REGISTERED = "registered";
    static final String EVALUATION = "evaluation";
    /**
     * Keys for the Application Insights values in the connection properties; they are plain
     * strings, not AccountSetting codes.
     */
    private static final String AI_KEY = "ai-instrumentationKey";
    private static final String AI_PLATFORM = "ai-platformId";
    private static final String AI_LIVE_METRICS = "ai-liveMetrics";
    private static final String AI_PERFORMANCE_COUNTERS = "ai-performanceCounters";
    private static final String AI_LOGGERS = "ai-loggers";

    private final String groupName;
    private final String groupKey;
    private final String accountId;
    private final String accountName;
    private final String password;
    private final String encryptionKey;
    private final String accountServer;
    /**
     * Null when the dial flag is off, which toConnectionProperties writes out as LAN mode.
     */
    private final DialupSettings dialupSettings;
    private final boolean registered;
    private final boolean offlineAccountServerAllowed;
    private final Set<Integer> accountLicenses;
    private final Optional<ApplicationInsightsSettings> applicationInsightsSettings;

    /**
     * Stores every value as given, with no checks or copies.
     */
    public ConnectionSettings(String groupName, String groupKey, String accountId, String accountName, String password,
                              String encryptionKey, String accountServer, DialupSettings dialupSettings,
                              boolean registered, boolean offlineAccountServerAllowed, Set<Integer> accountLicenses,
                              Optional<ApplicationInsightsSettings> applicationInsightsSettings) {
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
        this.applicationInsightsSettings = applicationInsightsSettings;
    }

    /**
     * Missing keys leave the fields null; dial-up settings exist only when the dial flag is "on",
     * and the account is registered only for the exact value "registered".
     */
    public ConnectionSettings(Properties def, Properties con) {
        this.groupKey = def.getProperty("CREATE_KEY");
        this.groupName = def.getProperty("GROUP_NAME");
        this.accountServer = def.getProperty("SSL_SERVER");
        this.accountName = con.getProperty(AccountSetting.ACCOUNT_NAME.getPropertyCode());
        this.accountId = con.getProperty(AccountSetting.ACCOUNT_GUID.getPropertyCode());
        this.password = con.getProperty(AccountSetting.PASSWORD.getPropertyCode());
        this.encryptionKey = con.getProperty(AccountSetting.KEY.getPropertyCode());
        // Any case of "true" enables it, and a missing or other value gives false; this matches
        // the lowercase "true" or "false" written back.
        this.offlineAccountServerAllowed = "true".equalsIgnoreCase(
                con.getProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode()));
        if ("on".equals(con.getProperty(AccountSetting.DIAL.getPropertyCode()))) {
            this.dialupSettings = new DialupSettings(con.getProperty(AccountSetting.USE_DIALUP.getPropertyCode()),
                    con.getProperty(AccountSetting.DIALUP_USER.getPropertyCode()),
                    con.getProperty(AccountSetting.DIALUP_PASS.getPropertyCode()));
        } else {
            this.dialupSettings = null;
        }
        this.registered = REGISTERED.equals(con.getProperty(AccountSetting.USER_STATUS.getPropertyCode()));
        this.accountLicenses = convertStringToSet(con.getProperty(AccountSetting.ACCOUNT_LICENCES.getPropertyCode()));
        this.applicationInsightsSettings = readApplicationInsights(con);
    }

    /**
     * Writes the three group values under the keys the Properties constructor reads, and leaves
     * out any that are null.
     */
    public Properties toDefaultProperties() {
        Properties properties = new Properties();
        // A reconnect carries no group create key: the one stored, if any, stays.
        if (groupKey != null) {
            properties.setProperty("CREATE_KEY", groupKey);
        }
        if (groupName != null) {
            properties.setProperty("GROUP_NAME", groupName);
        }
        if (accountServer != null) {
            properties.setProperty("SSL_SERVER", accountServer);
        }
        return properties;
    }

    /**
     * Writes the per-account values under the keys the Properties constructor reads, so a round
     * trip keeps them, except that a null platform id comes back as an empty string.
     */
    public Properties toConnectionProperties() {
        Properties properties = new Properties();
        // Properties.put throws NullPointerException for a null value, so the name, id, password
        // and encryption key must all be set here.
        properties.put(AccountSetting.ACCOUNT_NAME.getPropertyCode(), accountName);
        properties.put(AccountSetting.ACCOUNT_GUID.getPropertyCode(), accountId);
        properties.put(AccountSetting.PASSWORD.getPropertyCode(), password);
        properties.put(AccountSetting.KEY.getPropertyCode(), encryptionKey);
        properties.setProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), offlineAccountServerAllowed ? "true" : "false");
        // The LAN and dial flags are both always written, one "on" and the other empty, so exactly
        // one connection mode is marked.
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
        properties.put(AccountSetting.USER_STATUS.getPropertyCode(), registered ? REGISTERED : EVALUATION);
        // Example: licences {3, 7} become "3,7". The order follows the set's iteration order, and
        // an empty set gives an empty string.
        properties.put(AccountSetting.ACCOUNT_LICENCES.getPropertyCode(), Joiner.on(',').join(accountLicenses));
        applicationInsightsSettings.ifPresent(ai -> {
            properties.put(AI_KEY, ai.getInstrumentationKey());
            properties.put(AI_PLATFORM, Strings.nullToEmpty(ai.getPlatformId()));
            properties.put(AI_LIVE_METRICS, Boolean.toString(ai.isLiveMetrics()));
            properties.put(AI_PERFORMANCE_COUNTERS, Boolean.toString(ai.isPerformanceCounters()));
            // Each logger becomes name=level, joined by commas, such as "root=INFO,audit=DEBUG",
            // which readApplicationInsights splits back into pairs.
            properties.put(AI_LOGGERS, Joiner.on(',').join(ai.getLoggers().stream()
                    .map(l -> l.getLogger() + "=" + l.getLevel()).iterator()));
        });
        return properties;
    }

    /**
     * Built from the account id and encryption key only; the password is not part of the
     * credentials.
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

    public Optional<ApplicationInsightsSettings> getApplicationInsightsSettings() {
        return applicationInsightsSettings;
    }

    /** Present only when an instrumentation key is stored. */
    private static Optional<ApplicationInsightsSettings> readApplicationInsights(Properties con) {
        // A null or empty key means no settings at all, and the other Application Insights values
        // are then ignored.
        String key = con.getProperty(AI_KEY);
        if (Strings.isNullOrEmpty(key)) {
            return Optional.empty();
        }
        ImmutableList.Builder<ApplicationInsightsLoggerSettings> loggers = ImmutableList.builder();
        // Entries are trimmed and empty ones are skipped, so "a=INFO, ,b=DEBUG" gives two loggers,
        // and a missing loggers value gives none.
        for (String entry : Splitter.on(',').trimResults().omitEmptyStrings().split(Strings.nullToEmpty(con.getProperty(AI_LOGGERS)))) {
            // limit(2) splits on the first '=' only, so "x=y=z" gives logger "x" with level "y=z",
            // and a bare "x" gets an empty level.
            List<String> parts = Splitter.on('=').limit(2).splitToList(entry);
            loggers.add(new ApplicationInsightsLoggerSettings(parts.get(0), parts.size() > 1 ? parts.get(1) : ""));
        }
        // A missing live-metrics or performance-counters value parses as false, and a missing
        // platform id stays null.
        return Optional.of(new ApplicationInsightsSettings(key, con.getProperty(AI_PLATFORM),
                Boolean.parseBoolean(con.getProperty(AI_LIVE_METRICS)),
                Boolean.parseBoolean(con.getProperty(AI_PERFORMANCE_COUNTERS)), loggers.build()));
    }

    /** Items that are not integers are dropped; null gives an empty set. */
    private static Set<Integer> convertStringToSet(String licences) {
        if (licences == null) {
            // Collections.emptySet is immutable, unlike the HashSet built below.
            return Collections.emptySet();
        }
        Set<Integer> intLicenses = new HashSet<>();
        // Example: "1, 2,abc," gives {1, 2}. Items are trimmed, "abc" and the trailing empty item
        // fail to parse and are dropped, and duplicates collapse in the set.
        for (String license : Splitter.on(',').split(licences)) {
            try {
                intLicenses.add(Integer.parseInt(license.trim()));
            } catch (NumberFormatException e) {
                // ignore silently
            }
        }
        return intLicenses;
    }
}
