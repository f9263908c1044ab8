/*
 * Pairs each account setting constant with a fixed property code string, which getPropertyCode
 * returns unchanged.
 */
package com.jalvelio.agentframework.account;

public enum AccountSetting {
    KEY("skey"),
    PASSWORD("spass"),
    ACCOUNT_GUID("AccountGUID"),
    ACCOUNT_NAME("suser"),
    LAN("lan"),
    DIAL("dial"),
    USER_STATUS("userstatus"),
    DISPLAY_ADVERT("displayadvert"),
    USE_DIALUP("Dialup"),
    DIALUP_USER("user"),
    DIALUP_PASS("pass"),
    ALLOW_OFFLINE_AS("AllowOfflineAS"),
    OFFLINE_INFO("offlineInfo"),
    ACCOUNT_LICENCES("accountLicences")
    ;

    /**
     * Set once per constant; codes do not follow the constant names, for example ACCOUNT_NAME uses
     * suser and USE_DIALUP uses Dialup.
     */
    private final String propertyCode;

    AccountSetting(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public String getPropertyCode() {
        return propertyCode;
    }
}
