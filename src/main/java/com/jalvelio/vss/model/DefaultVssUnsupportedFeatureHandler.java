/*
 * Reports unsupported features found on writers, writer instances and components by logging a
 * warning and passing a warning Issue to the IssueHandler. Each public overload picks its own
 * message key and an identifier for the entry. That identifier is the writer class id, or the
 * instance or component path joined with backslashes. Each overload then delegates to one private
 * method, which looks up the feature's display name in the string resources.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.google.common.base.Joiner;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultVssUnsupportedFeatureHandler implements VssUnsupportedFeatureHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultVssUnsupportedFeatureHandler.class);

    private final StringResource strRes;
    private final IssueHandler issueHandler;

    public DefaultVssUnsupportedFeatureHandler(StringResource strRes, IssueHandler issueHandler) {
        this.strRes = strRes;
        this.issueHandler = issueHandler;
    }

    @Override
    public void unsupportedFeatureDetected(VssTreeWriterModel writerModel, String featureNameKey) {
        unsupportedFeatureDetected( "vss.unsupported.feature.for.writer.0.1", writerModel.getClassId().toString() , featureNameKey);
    }

    @Override
    public void unsupportedFeatureDetected(VssTreeWriterInstanceModel instanceModel, String featureNameKey) {
        unsupportedFeatureDetected( "vss.unsupported.feature.for.writer.instance.0.1", instanceModel.getPath().getFullPath(Joiner.on('\\')), featureNameKey);
    }

    @Override
    public void unsupportedFeatureDetected(VssTreeComponentModel componentModel, String featureNameKey) {
        unsupportedFeatureDetected( "vss.unsupported.feature.for.component.0.1", componentModel.getPath().getFullPath(Joiner.on('\\')), featureNameKey);
    }

    /**
     * The message pattern gets the entry identifier as argument 0 and the resolved feature name as
     * argument 1. The Issue receives the same key and the same two values, so the log line and the
     * issue describe the same finding.
     */
    private void unsupportedFeatureDetected(String unsupportedFeatureKey, String uniqueEntryPath, String featureNameKey) {
        String featureName = strRes.getString(featureNameKey);
        LOG.warn(MessageFormat.format(strRes.getString(unsupportedFeatureKey), uniqueEntryPath, featureName));
        issueHandler.handle(Issue.warning(unsupportedFeatureKey, uniqueEntryPath, featureName));
    }
}
