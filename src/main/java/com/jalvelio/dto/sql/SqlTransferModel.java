/*
 * Mutable holder for a host name, a list of SqlServer entries and a SelectionModel, filled through
 * setters and the list getter. The list starts empty rather than null, and with no setter for it,
 * callers add entries through getServers.
 */
package com.jalvelio.dto.sql;

import com.jalvelio.selection.schema.SelectionModel;

import java.util.ArrayList;
import java.util.List;

public class SqlTransferModel {
    private String hostName;
    /**
     * getServers hands out this same list instance, so entries a caller adds or removes stay in
     * the object.
     */
    private List<SqlServer> servers = new ArrayList<>();
    private SelectionModel selectionModel;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public List<SqlServer> getServers() {
        return servers;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(SelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }
}
