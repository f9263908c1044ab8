package com.jalvelio.cloud;

import java.util.function.Supplier;

/**
 * Creates the client of the account server for the current settings.
 */
public interface AccountServerClientProvider extends Supplier<AccountServerClient> {
}
