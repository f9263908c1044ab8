/*
 * Jackson-bound reply from the Account Server naming an account and its storage server, with both
 * JSON keys required; AccountManager.create and AccountServer parse it from 201 and 200 responses.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

class AccountHandle implements Serializable
{
    @JsonProperty(value = "AccountGuid", required = true)
    private String id;
    @JsonProperty(value = "StorageServer", required = true)
    private String storageServer;

    public AccountHandle() {}

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getStorageServer()
    {
        return storageServer;
    }

    public void setStorageServer(String storageServer)
    {
        this.storageServer = storageServer;
    }
}
