package com.jalvelio.keyring;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Registers the keyring metadata service, which adds the encrypted keyring to each backup's
 * metadata.
 */
@Configuration
@Import(KeyringService.class)
public class KeyringConfig {
}
