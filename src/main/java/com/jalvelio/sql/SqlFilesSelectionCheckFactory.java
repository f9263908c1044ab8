package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.vss.scan.SelectionModelUnions;

import java.util.Optional;

/**
 * Factory class which creates an instance of {@link SqlFilesSelectionCheck}
 */
public class SqlFilesSelectionCheckFactory {

  private final StringResource strRes;

  private final TreePathFactory treePathFactory;

  private final SystemService systemService;

  private final SqlModelFunctions sqlModelFunctions;

  /**
   * Constructor
   */
  public SqlFilesSelectionCheckFactory(StringResource strRes, TreePathFactory treePathFactory, SystemService systemService,
      SqlModelFunctions sqlModelFunctions) {
    // No null checks are made here. A null in the first three values fails later in the
    // SqlFilesSelectionCheck constructor.
    this.strRes = strRes;
    this.treePathFactory = treePathFactory;
    this.systemService = systemService;
    this.sqlModelFunctions = sqlModelFunctions;
  }

  /**
   * @param domainModel SQL domain model describing the logical SQL structure. If
   *                    absent, all SQL components of the VSS writer are
   *                    considered.
   */
  public SqlFilesSelectionCheck createCheck(Optional<SqlModel> domainModel) {
    // Each call creates a new check, so its shared editor field and its SelectionModelUnions start
    // fresh.
    return new SqlFilesSelectionCheck(domainModel, systemService, treePathFactory, strRes, sqlModelFunctions,
        new SelectionModelUnions(strRes));
  }

}
