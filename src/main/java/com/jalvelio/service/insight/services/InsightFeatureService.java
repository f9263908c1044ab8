package com.jalvelio.service.insight.services;

import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.List;

/**
 * Describes one kind of data the machine holds for the feature_info index of an insight scan
 * (fields of DataStoreAgentMetaInfo.getFeatureIndex), from the scan's file counts and the VSS
 * writers present.
 */
public interface InsightFeatureService {
    List<Object> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel writerModel) throws Exception;
}
