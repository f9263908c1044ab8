/*
 * Describes one VSS restore scenario: configure receives the issue handler and two selection model
 * editors to set the scenario up and may fail with IOException, while the getters supply the
 * writer class ids to select, the offline entity detector, and the message and issue resolvers for
 * added, successful, failed and none component outcomes.
 */
package com.jalvelio.service.restore;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;

import java.io.IOException;
import java.util.UUID;

public interface VssRestoreScenarioConfiguration {

    void configure(
            IssueHandler issueHandler,
            BasicLayeredSelectionModelEditor vssSelectionModelEditor,
            LayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor) throws IOException;

    Iterable<UUID> getSelectedWriterClassIds();

    VssOfflineEntityDetector getOfflineEntityDetector();

    VssComponentMessageResolver getComponentAddedMessageResolver();

    VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver();

    VssComponentMessageResolver getComponentSuccessMessageResolver();

    VssComponentIssueResolver getComponentFailedMessageResolver();

    VssComponentIssueResolver getComponentNoneMessageResolver();
}
