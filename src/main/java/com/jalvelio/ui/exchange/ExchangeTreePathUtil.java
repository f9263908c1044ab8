/*
 * Builds tree paths for the Exchange tree from the shared TreePathFactory: a server path has one
 * element, the server name, and a mailbox database path has two, the server name then the database
 * id.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExchangeTreePathUtil {

  private final TreePathFactory treePathFactory;

  @Autowired public ExchangeTreePathUtil(TreePathFactory treePathFactory) {
    this.treePathFactory = treePathFactory;
  }

  public TreePath getExchangeServerPath(String serverName) {
    return treePathFactory.create(serverName);
  }

  public TreePath getExchangeMailboxDatabasePath(String serverName, String databaseId) {
    return treePathFactory.create(serverName, databaseId);
  }
}
