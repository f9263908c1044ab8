package com.jalvelio.common;

import java.util.Set;

/**
 * The ids of the features the connected account is licensed for.
 */
public interface AccountLicencesFactory {

    Set<Integer> getAccountLicences();
}
