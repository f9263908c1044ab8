package com.jalvelio.common.feature;

/**
 * A feature with the fixed id and internal name it is recorded under, e.g. in a backup's layout.
 */
public interface IdentifiableFeature extends Feature {

    int getId();

    String getInternalName();
}
