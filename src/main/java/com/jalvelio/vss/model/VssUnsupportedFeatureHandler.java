/*
 * Receives one callback per unsupported feature found, with an overload per tree node type and a
 * feature name key.
 */
package com.jalvelio.vss.model;

public interface VssUnsupportedFeatureHandler {

    void unsupportedFeatureDetected(VssTreeWriterModel writerModel, String featureNameKey);

    void unsupportedFeatureDetected(VssTreeWriterInstanceModel instanceModel, String featureNameKey);

    void unsupportedFeatureDetected(VssTreeComponentModel componentModel, String featureNameKey);

}
