/*
 * Edits the credentials store as a whole model with two lists: entries, each with its own id, a
 * type and a credentials id, and credential records keyed by that credentials id. Several entries
 * may point at one record, and equal credentials are shared instead of stored twice. Every change
 * reads the full model from the IO service, edits copies of both lists and writes the whole model
 * back; a record is dropped only when no entry still points at it. Lookups go from entry id to
 * credentials id to record.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.service.credentials.model.CredentialEntryModel;
import com.jalvelio.service.credentials.model.CredentialStoreModel;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The credentials manager.
 */
public class CredentialsManagerService implements MetaDataService {

  private final CredentialsManagerIOService credentialsManagerIOService;
  private final TreePathFactory treePathFactory;

  CredentialsManagerService(CredentialsManagerIOService credentialsManagerIOService, TreePathFactory treePathFactory) {
    this.credentialsManagerIOService = credentialsManagerIOService;
    this.treePathFactory = treePathFactory;
  }

  /**
   * Add a credentials to the store.
   *
   * @param credentials to be added.
   * @param type        the type.
   * @return the {@link UUID} used to store the credential.
   */
  UUID addCredentials(CredentialsModel credentials, CredentialsType type)
      throws NoCredentialPasswordException, IOException, NoSuchAlgorithmException {
    UUID id = UUID.randomUUID();
    // The fresh id matches no existing entry, so a password must be given or
    // NoCredentialPasswordException is thrown.
    addOrReplaceCredentialsModel(new CredentialTransferModel(id, type, credentials));
    return id;
  }

  public void addOrReplaceCredentialsModel(CredentialTransferModel credential)
      throws IOException, NoCredentialPasswordException, NoSuchAlgorithmException {
    CredentialsManagerModel credentialsManagerModel = getCredentialsManagerModel();
    // Copied into mutable lists because the model returned when no store exists is built from
    // Collections.emptyList(), which rejects changes.
    List<CredentialEntryModel> credentialsList =
        Lists.newArrayList(credentialsManagerModel.getCredentials());
    List<CredentialStoreModel> locationsList =
        Lists.newArrayList(credentialsManagerModel.getEntries());

    addOrReplaceCredentialsModel(credential, locationsList, credentialsList);
    // The whole model is written back even when only one entry changed.
    credentialsManagerIOService.setModel(new CredentialsManagerModel(locationsList, credentialsList));
  }

  public Optional<CredentialsModel> getCredentialModel(UUID id) {
    CredentialsManagerModel credentialsManagerModel = getCredentialsManagerModel();
    Optional<CredentialStoreModel> locationModel = credentialsManagerModel
        .getEntries().stream()
        .filter(location -> location.getId().equals(id)).findAny();
    return getCredentialModel(credentialsManagerModel, locationModel);
  }

  public Optional<CredentialsModel> getCredentialTransferModel(UUID id) {
    return getCredentialModel(id)
        .map(credential -> new CredentialsModel(credential.getUsername()));
  }

  public void removeCredentialModel(UUID id) throws IOException, NoSuchAlgorithmException {
    CredentialsManagerModel credentialsManagerModel = getCredentialsManagerModel();
    List<CredentialStoreModel> locationsList =
        Lists.newArrayList(credentialsManagerModel.getEntries());
    List<CredentialEntryModel> credentialsList =
        Lists.newArrayList(credentialsManagerModel.getCredentials());

    // An unknown id leaves both lists unchanged, but the model is still written back.
    Optional<CredentialStoreModel> locationModel = locationsList.stream()
        .filter(location -> location.getId().equals(id)).findAny();
    locationModel.ifPresent(locationsList::remove);
    // Runs after the entry is removed; otherwise the removed entry would still count as a
    // reference and the record would never be dropped.
    locationModel.ifPresent(removedLocation ->
        removeCredentials(locationsList, credentialsList, removedLocation));
    credentialsManagerIOService.setModel(new CredentialsManagerModel(locationsList, credentialsList));
  }

  public CredentialsManagerModel getCredentialsManagerModel() {
    // A missing or undecryptable store yields an empty model. A later write starts a missing store
    // from it, but fails rather than replace a store that the current key cannot read.
    return credentialsManagerIOService.getModel()
        .orElse(new CredentialsManagerModel(Collections.emptyList(), Collections.emptyList()));
  }

  /**
   * Same lookup as getCredentialModel(UUID), but on a model the caller already holds, so the store
   * is not read and decrypted again.
   */
  public Optional<CredentialsModel> getCredentialModel(CredentialsManagerModel credentialsManagerModel, UUID id) {
    Optional<CredentialStoreModel> locationModel = credentialsManagerModel
        .getEntries().stream()
        .filter(location -> location.getId().equals(id)).findAny();
    return getCredentialModel(credentialsManagerModel, locationModel);
  }

  public Optional<CredentialsManagerModel> getCredentialsManagerModel(String encryptionKey,
      byte[] encryptedData) {
    // Decrypts the given bytes with the given key without touching the store file.
    return credentialsManagerIOService.getCredentialsManagerModel(encryptionKey, encryptedData);
  }

  private Optional<CredentialsModel> getCredentialModel(
      CredentialsManagerModel credentialsManagerModel,
      Optional<CredentialStoreModel> credentialStoreModel) {
    // Empty when the entry is missing or when no record has the entry's credentials id.
    return credentialStoreModel
        .flatMap(store ->
            credentialsManagerModel
                .getCredentials().stream()
                .filter(credential -> credential.getCredentialsId()
                    .equals(store.getCredentialsId()))
                .map(CredentialEntryModel::getCredentials).findAny());
  }

  private void removeCredentials(List<CredentialStoreModel> locationsList,
      List<CredentialEntryModel> credentialsList,
      CredentialStoreModel removedLocation) {
    // The record is removed only when no remaining entry points at its credentials id, so shared
    // records survive.
    if (locationsList.stream()
        .noneMatch(location ->
            location.getCredentialsId().equals(removedLocation.getCredentialsId()))) {
      credentialsList.removeIf(credential ->
          credential.getCredentialsId().equals(removedLocation.getCredentialsId()));
    }
  }

  private void addOrReplaceCredentialsModel(CredentialTransferModel credentialTransfer,
      List<CredentialStoreModel> entryList, List<CredentialEntryModel> credentialsList)
      throws IOException, NoCredentialPasswordException {

    // The original entry.
    Optional<CredentialStoreModel> previousLocation = entryList.stream()
        .filter(entry -> entry.getId().equals(credentialTransfer.getId()))
        .findAny();

    // The original credential.
    Optional<CredentialEntryModel> previousCredential = previousLocation
        .flatMap(locationModel -> credentialsList.stream()
            .filter(credential -> credential.getCredentialsId()
                .equals(locationModel.getCredentialsId()))
            .findAny());

    // The credentials to store, keeping the stored password when no new one is given.
    CredentialsModel newCredentials = createCredentials(credentialTransfer.getCredentials(),
        previousCredential.map(CredentialEntryModel::getCredentials));

    // The credential ids referenced by the entries.
    Set<UUID> credentialsIdList = entryList.stream()
        .map(CredentialStoreModel::getCredentialsId).collect(Collectors.toSet());

    // Decrypted credentials.
    Map<UUID, Optional<CredentialsModel>> relatedCredentialsMap = credentialsIdList.stream().collect(
        Collectors.toMap(id -> id, id -> getDecryptedCredentials(credentialsList, id)));

    // The entry is rebuilt rather than edited: it keeps the requested id and type and gets its
    // credentials id from linkToCredential below.
    CredentialStoreModel.Builder builder = new CredentialStoreModel.Builder();
    builder.id(credentialTransfer.getId());
    builder.type(credentialTransfer.getType());

    // True only when an entry other than the one being replaced shares the replaced entry's
    // record; always false for a new entry.
    boolean isCredentialsUsedByOthers = entryList.stream()
        .anyMatch(entry ->
            checkIfPresent(credentialTransfer, previousLocation, entry));

    // Only records that some entry points at were gathered into relatedCredentialsMap, so a record
    // that no entry references is not reused.
    linkToCredential(newCredentials, credentialsList, previousCredential, relatedCredentialsMap, builder, isCredentialsUsedByOthers);

    // The old entry is removed and the rebuilt one appended, so a replaced entry moves to the end
    // of the list.
    previousLocation.ifPresent(entryList::remove);
    entryList.add(builder.build());
  }

  private boolean checkIfPresent(CredentialTransferModel credentialTransfer,
      Optional<CredentialStoreModel> previousLocation,
      CredentialStoreModel entry) {
    // For example, with entries A and B both pointing at record R1, replacing A makes the check on
    // B true and the check on A itself false.
    return previousLocation
        .filter(credentialStoreModel ->
            !entry.getId().equals(credentialTransfer.getId()) && entry.getCredentialsId().equals(credentialStoreModel.getCredentialsId()))
        .isPresent();
  }

  private void linkToCredential(CredentialsModel newCredentials,
      List<CredentialEntryModel> credentialsList,
      Optional<CredentialEntryModel> previousCredential,
      Map<UUID, Optional<CredentialsModel>> relatedCredentialsMap,
      CredentialStoreModel.Builder builder,
      boolean isCredentialsUsedByOthers) throws NoCredentialPasswordException {
    // Does an existing credential exist?
    for (Map.Entry<UUID, Optional<CredentialsModel>> relatedCredential : relatedCredentialsMap.entrySet()) {
      Optional<CredentialsModel> credentialsModel = relatedCredential.getValue();
      if (credentialsModel.isPresent() && newCredentials.equals(credentialsModel.get())) {
        // The previous record is dropped when the entry switches to a different matching record
        // and no other entry uses it; if the match is the previous record itself, as when nothing
        // changed, it stays.
        previousCredential
            .filter(previous -> !isCredentialsUsedByOthers
                && !previous.getCredentialsId().equals(relatedCredential.getKey()))
            .ifPresent(credentialsList::remove);
        builder.credentialsId(relatedCredential.getKey());
        return;
      }
    }
    // Remove the previous credential if there is no other reference.
    if (!isCredentialsUsedByOthers) {
      // Worked case: A and B share R1 with user x and password p1; changing A to p2 matches
      // nothing, B still uses R1, so R1 stays, a new record R2 is added and A points at it.
      previousCredential.ifPresent(credentialsList::remove);
    }
    // Add a new credential that will be used by the current entry.
    UUID credentialsId = UUID.randomUUID();
    credentialsList.add(new CredentialEntryModel(credentialsId, newCredentials));
    builder.credentialsId(credentialsId);
  }

  private Optional<CredentialsModel> getDecryptedCredentials(List<CredentialEntryModel> credentialsList,
      UUID id) {
    // Plain lookup of the record with this credentials id; empty when there is none.
    return credentialsList.stream()
        .filter(credential -> credential.getCredentialsId().equals(id))
        .map(CredentialEntryModel::getCredentials).findAny();
  }

  private CredentialsModel createCredentials(CredentialsModel credentialsNew,
      Optional<CredentialsModel> previousCred) throws NoCredentialPasswordException {
    // No new password is provided.
    if (Strings.isNullOrEmpty(credentialsNew.getPassword())) {
      // no password to use.
      if (!previousCred.isPresent()) {
        // A new entry, or one whose record is missing, that comes with a null or empty password
        // ends here.
        throw new NoCredentialPasswordException("No previous stored credentials found");
      }
      // The original password is used.
      return new CredentialsModel(credentialsNew.getUsername(), previousCred.get().getPassword());
    }
    // A new password is used and returned.
    return credentialsNew;
  }

  @Override
  public boolean isSupported() {
    // The service is reported as supported and enabled regardless of the settings.
    return true;
  }

  @Override
  public boolean isEnabled(SettingStore store) {
    return true;
  }

  @Override
  public Optional<MetaDataItem> metaData() {
    // Exposes the raw encrypted file bytes, not the decrypted model, under the same
    // "Credentials.store" name the configuration uses as the model name; empty when the file is
    // missing or unreadable.
    return credentialsManagerIOService.getEncryptedBytes().map(bytes ->
        new MetaDataItem(treePathFactory.create("Credentials.store"), bytes));
  }
}
