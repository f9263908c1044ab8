package com.jalvelio.sql;

import com.jalvelio.common.vss.VssModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

/**
 * The server list is stored as passed, not copied.
 */
public class SqlModel implements VssModel {

  /**
   * A list of servers which can be backed up.
   */
  private final List<Server> servers;

  /**
   * Defines the host the model belongs to.
   */
  private final String hostName;

  /**
   * A model containing the backup selections.
   */
  private final BasicSelectionModel selectionModel;

  public SqlModel(String hostName, List<Server> servers, BasicSelectionModel selectionModel) {
    // The host name must be non-empty; SqlErrorStateCalculator compares it with the current host
    // name.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(hostName), "hostName null or empty");
    this.hostName = hostName;
    this.servers = servers;
    this.selectionModel = selectionModel;
  }

  public String getHostName() {
    return hostName;
  }

  public List<Server> getServers() {
    return servers;
  }

  /**
   * @return True if the selection model is empty
   */
  public boolean isSelectionEmpty() {
    // A null selection counts as empty.
    return selectionModel == null || !selectionModel.hasInclusionRoots();
  }

  public BasicSelectionModel getSelectionModel() {
    // A null selection is returned as BasicSelectionModel.EMPTY, so callers never get null.
    if (selectionModel == null) {
      return BasicSelectionModel.EMPTY;
    }
    return selectionModel;
  }
}
