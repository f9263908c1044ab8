/*
 * Bundles what the client needs for an Exchange backup selection: the host name, the list of
 * ExchangeServer entries and the SelectionModel. Jackson builds it from the three keys. Unlike
 * ExchangeServer, nothing is defaulted, so each field can be null.
 */
package com.jalvelio.dto.exchange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.List;
import java.util.Objects;

public class ExchangeTransferModel {
    private final String hostName;
    private final List<ExchangeServer> servers;
    private final SelectionModel selectionModel;

    @JsonCreator
    public ExchangeTransferModel(@JsonProperty("hostName") String hostName,
                                 @JsonProperty("servers") List<ExchangeServer> servers,
                                 @JsonProperty("selectionModel") SelectionModel selectionModel) {
        this.hostName = hostName;
        // Stored as passed, not copied, so a caller that changes its list afterwards changes this
        // model too.
        this.servers = servers;
        this.selectionModel = selectionModel;
    }

    public String getHostName() {
        return hostName;
    }

    public List<ExchangeServer> getServers() {
        return servers;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeTransferModel that = (ExchangeTransferModel) o;
        // Equality runs through the servers list into each ExchangeServer and compares the
        // selection with its own equals.
        return Objects.equals(hostName, that.hostName) &&
                Objects.equals(servers, that.servers) &&
                Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, servers, selectionModel);
    }

    @Override
    public String toString() {
        // Each server and the selection print through their own toString.
        return "ExchangeTransferModel{" +
                "hostName=" + hostName +
                ", servers=" + servers +
                ", selectionModel=" + selectionModel +
                '}';
    }
}
