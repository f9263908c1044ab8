/*
 * Serves account registration defaults from a supplied Properties set, reporting missing or empty
 * entries as empty Optionals. Only the account name is processed: environment variables in its
 * template are expanded, disallowed characters are dropped, and the host name is the fallback.
 * Custom fields come from a comma-separated entry with quotes stripped.
 */
package com.jalvelio.agentservice.defaults;

import com.jalvelio.common.system.SystemService;
import com.jalvelio.util.text.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Model holding defaults settings.
 */
public class DefaultsModel {
    /**
     * Key for the custom fields default setting.
     */
    public final static String CUSTOM_FIELDS = "CUSTOM_FIELDS";
    /**
     * Key for the default account name setting.
     */
    public final static String DEFAULT_ACCOUNT = "DEFAULT_ACCOUNT";

    /**
     * Besides letters and digits, only these characters, space included, survive
     * convertToValidName.
     */
    private final static String VALID_USERNAME_EXTRA_CHARACTERS = "-_&#@!'. ";

    private final Properties properties;
    private final SystemService systemService;

    DefaultsModel(SystemService systemService, Properties properties) {
        this.systemService = systemService;
        this.properties = properties;
    }

    private String getValue(String key) {
        return this.properties.getProperty(key, "");
    }

    /**
     * Missing and empty entries both yield Optional.empty().
     */
    private Optional<String> getOptionalValue(String key) {
        String s = this.properties.getProperty(key, "");
        if (Strings.isNullOrEmpty(s)) {
            return Optional.empty();
        }
        return Optional.of(s);
    }

    /**
     * @return the default server to register at.
     */
    public Optional<String> getAccountServer() {
        return getOptionalValue("SSL_SERVER");
    }

    /**
     * @return the default group to register the account in.
     */
    public Optional<String> getAccountGroupName() {
        return getOptionalValue("GROUP_NAME");
    }

    /**
     * @return the create key to use for account registration.
     */
    public Optional<String> getAccountGroupKey() {
        return getOptionalValue("CREATE_KEY");
    }

    /**
     * @return the default name for the account.
     */
    public Optional<String> getDefaultAccountName() {
        boolean caseSensitive = systemService.isOperatingSystemEnvironmentVariableNamesCaseSensitive();
        // A null template result makes map return empty, so the host name is used below.
        Optional<String> defaultName = getOptionalValue(DEFAULT_ACCOUNT)
                .map((name) -> StringUtils.resolveEnvStrTemplate(name, caseSensitive));
        // The host name is used only when DEFAULT_ACCOUNT is missing or empty; a name whose
        // characters are all dropped yields an empty string instead.
        return defaultName
                .map((name) -> Optional.of(convertToValidName(name.trim())))
                .orElseGet(() -> Optional.of(systemService.getHostName()));
    }

    /**
     * Keeps Unicode letters, digits and the extra characters, so for example Jo*hn/Doe becomes
     * JohnDoe.
     */
    private String convertToValidName(String userName) {
        StringBuilder sb = new StringBuilder(userName.length());

        for (int i = 0; i < userName.length(); i++) {
            char ch = userName.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else if (VALID_USERNAME_EXTRA_CHARACTERS.indexOf(ch) >= 0) {
                sb.append(ch);
            }
        }

        // Trims again for spaces exposed by dropped characters: "Ann *" becomes "Ann ", then
        // "Ann".
        return sb.toString().trim();
    }

    /**
     * @return the custom field defaults.
     */
    public List<String> getCustomFields() {
        String customFieldsStr = getValue(CUSTOM_FIELDS);
        // StringTokenizer skips empty tokens, so a,,b gives two fields and an empty value gives an
        // empty list; spaces around commas stay.
        StringTokenizer tokens = new StringTokenizer(customFieldsStr, ",");
        StringBuilder builder = new StringBuilder();
        List<String> fields = Lists.newArrayList();
        while (tokens.hasMoreTokens()) {
            builder.setLength(0);
            String token = tokens.nextToken();
            for (int i = 0; i < token.length(); i++) {
                // Double quotes are removed wherever they occur in a token.
                if (token.charAt(i) != '"') {
                    builder.append(token.charAt(i));
                }
            }
            fields.add(builder.toString());
        }

        return fields;
    }

    /**
     * @return whether the user should be asked to confirm the password.
     */
    public boolean isConfirmPassword() {
        String property = properties.getProperty("CONFIRMPASSWORD");
        // Confirmation stays on unless the value is false in any letter case; an absent or any
        // other value means true.
        return property == null || !property.equalsIgnoreCase("false");
    }
}
