package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class detects the SqlServer entries which are currently selected but
 * offline,
 * and creates {@link Issue}s related to these entries for the backup.
 */
public class SqlOfflineEntityDetectorForBackup implements VssOfflineEntityDetector {

  private final SqlPathSupport pathSupport;


  public SqlOfflineEntityDetectorForBackup(SqlPathSupport pathSupport) {
    this.pathSupport = pathSupport;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
    // The handler collects offline issues into this list.
    List<Issue> issues = Lists.newArrayList();

    SqlOfflineEntityCalculator calculator = new SqlOfflineEntityCalculator(pathSupport);
    calculator.calculate(liveModel, selectedComponents, new SqlOfflineEntityHandlerForBackup(issues));

    // The SQL writer id maps to an empty map, so SQL reports only issues here.
    return new VssOfflineEntityResult(issues, ImmutableMap.of(SqlInfo.SQL_WRITER_CLASS_ID, Collections.emptyMap()));
  }

}
