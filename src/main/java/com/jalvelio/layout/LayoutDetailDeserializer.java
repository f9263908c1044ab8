/*
 * Turns a layout JSON document into a LayoutDetail by reading it as a tree and pulling out the
 * optional version, features, params, featureStats and os sections. Each section that is absent
 * leaves an empty map or a null Os, so a bare {} yields version 1 with empty maps and no Os.
 */
package com.jalvelio.layout;

import com.jalvelio.common.feature.FeatureType;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Deserializer for LayoutDetail.
 */
public class LayoutDetailDeserializer extends StdDeserializer<LayoutDetail> {
    public LayoutDetailDeserializer() {
        this(null);
    }

    private LayoutDetailDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public LayoutDetail deserialize(JsonParser parser,DeserializationContext ctxt) throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);
        // Documents without a version field are read as version 1, the older features layout.
        int version = 1;
        JsonNode versionNode = node.get("version");
        if (versionNode != null) {
            version = (Integer) versionNode.numberValue();
        }
        Map<Integer, String> featuresMap = Maps.newHashMap();
        JsonNode featuresNode = node.get("features");
        if (featuresNode != null) {
            // From version 2 on, features is an object keyed by numeric id strings, for example
            // {"3":"x"} becomes 3 -> "x"; a non-numeric key makes parseInt throw
            // NumberFormatException.
            if (version > 1) {
                featuresNode
                    .properties()
                    .forEach(entry -> featuresMap.put(Integer.parseInt(entry.getKey()), entry.getValue().asText()));
            } else {
                // handle older format
                for (Iterator<JsonNode> it = featuresNode.iterator(); it.hasNext();) {
                    // In the older layout, features is a list of names, and each name is resolved
                    // through FeatureType to take its id and name.
                    JsonNode feature = it.next();
                    FeatureType featureType = FeatureType.fromName(feature.asText());
                    featuresMap.put(featureType.getId(), featureType.getName());
                }
            }
        }
        Map<String, String> paramsMap = Maps.newHashMap();
        JsonNode paramsNode = node.get("params");
        if (paramsNode != null) {
            // Every param value is stored through asText, so numbers and booleans end up as their
            // text form.
            paramsNode.properties().forEach(entry -> paramsMap.put(entry.getKey(), entry.getValue().asText()));
        }

        Map<Integer, FeatureDetails> featureStats = Maps.newHashMap();
        JsonNode featureStatsNode = node.get("featureStats");

        if (featureStatsNode != null) {
            featureStatsNode.properties().forEach(entry -> {
                // Each featureStats entry is expected to hold featureName, totalSelectedCount and
                // totalSelectedSize, and the entry key must parse as an int.
                FeatureDetails featureDetails = new FeatureDetails(entry.getValue().get("featureName").asText(),
                                                                   entry.getValue().get("totalSelectedCount").longValue(),
                                                                   entry.getValue().get("totalSelectedSize").longValue());
                featureStats.put(Integer.parseInt(entry.getKey()), featureDetails);
            });
        }

        return new LayoutDetail(version, featuresMap, paramsMap, featureStats, getOsDetail(node));
    }

    private Os getOsDetail(JsonNode node) {
        // findValue searches the whole tree, so the first "os" field found at any depth is used,
        // not only a top-level one.
        final JsonNode osDetail = node.findValue("os");
        if (osDetail == null) {
            return null;
        }

        try {
            // A new ObjectMapper does this conversion rather than the parser's codec, and any
            // conversion failure is rethrown as IllegalStateException carrying the node's text.
            return new ObjectMapper().treeToValue(osDetail, Os.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                    "could not read operating system details from layout, value contained: " + osDetail);
        }
    }
}
