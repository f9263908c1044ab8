/*
 * Turns each VSS writer instance in the model into a feature record listing its component paths.
 * insightFeatureCounts is not used. Unlike the file type records, these have no totalSize.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * One feature record for each VSS writer instance on the machine, with its components' paths.
 */
@Service
public class VssWriterInsightFeatureService implements InsightFeatureService {

    @Override
    public List<Object> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel writerModel) {
        return writerModel.getInstances().stream()
                .map(instance -> {
                    List<String> components = instance.getAllComponentPaths().stream()
                            .map(path -> path.getFullPath("/"))
                            .collect(Collectors.toList());
                    // Paths are joined with "/". itemCount is the number of component paths, made
                    // a long to match the LONG index type. enabled is always true because the
                    // writer is present. The cast to Object lets the stream collect into a
                    // List<Object>.
                    return (Object) ImmutableMap.of("feature", "vss_writer", "name", instance.getPath().getFullPath("/"),
                            "items", components, "itemCount", (long) components.size(), "enabled", true);
                })
                .collect(Collectors.toList());
    }
}
