/*
 * Immutable JSON document of the credentials store, holding its entries and the credentials they
 * refer to by id. Both lists are copied into ImmutableLists at construction, so the getters return
 * lists that cannot be modified and that later changes to the caller's lists do not reach.
 */
package com.jalvelio.service.credentials.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * The credentials store: its entries and the credentials they refer to.
 */
public class CredentialsManagerModel {
    private final List<CredentialStoreModel> entries;
    private final List<CredentialEntryModel> credentials;

    @JsonCreator
    public CredentialsManagerModel(@JsonProperty("entries") List<CredentialStoreModel> entries,
                                   @JsonProperty("credentials") List<CredentialEntryModel> credentials) {
        // ImmutableList.copyOf throws NullPointerException on a null list or a null element, so
        // JSON with a missing array or a null item fails to deserialize.
        this.entries = ImmutableList.copyOf(entries);
        this.credentials = ImmutableList.copyOf(credentials);
    }

    public List<CredentialStoreModel> getEntries() {
        return entries;
    }

    public List<CredentialEntryModel> getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CredentialsManagerModel)) {
            return false;
        }
        CredentialsManagerModel other = (CredentialsManagerModel) o;
        // Neither list can be null after construction, so equals is called directly. List equality
        // depends on order.
        return entries.equals(other.entries) && credentials.equals(other.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, credentials);
    }
}
