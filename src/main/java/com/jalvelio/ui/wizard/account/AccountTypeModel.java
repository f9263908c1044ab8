/*
 * The choice from the account type page: reconnect or create.
 */
package com.jalvelio.ui.wizard.account;

public interface AccountTypeModel {

    boolean isReconnect();
}
