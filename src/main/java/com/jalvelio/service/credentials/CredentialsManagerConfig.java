/*
 * Spring configuration that wires the credentials store: one IO service that reads and writes the
 * encrypted file, a service on top of it that edits entries, a cache-manager factory over that
 * service, and a re-encryption service that shares the same IO service.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class CredentialsManagerConfig {

  @Bean
  public CredentialsManagerIOService credentialsManagerIOService(TreePathFactory treePathFactory,
      ObjectMapper objectMapper, FileService fileService, StringResource stringResource,
      SettingsKeyFactory settingsKeyFactory, SettingsProtectionService settingsProtectionService) {
    // "Credentials.store" is the model name, which the tree path factory turns into the store's
    // file path and which also appears in log messages.
    return new CredentialsManagerIOService(treePathFactory, objectMapper, fileService, stringResource,
        "Credentials.store", settingsKeyFactory, settingsProtectionService);
  }

  @Bean
  public CredentialsManagerService credentialsManagerService(
      CredentialsManagerIOService credentialsManagerIOService,
      TreePathFactory treePathFactory) {
    return new CredentialsManagerService(credentialsManagerIOService, treePathFactory);
  }

  @Bean
  public CredentialsCacheManagerFactory credentialsCacheManagerFactory(
      CredentialsManagerService credentialsManagerService) {
    return new CredentialsCacheManagerFactory(credentialsManagerService);
  }

  @Bean
  public CredentialsReEncryptionService credentailsReEncryptionService(CredentialsManagerIOService credentialsManagerIOService,
      StringResource stringResource) {
    // Shares the IO service bean, so re-encryption rewrites the same file that the manager service
    // reads.
    return new CredentialsReEncryptionService(credentialsManagerIOService, stringResource);
  }

}
