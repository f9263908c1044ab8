package com.jalvelio.selection;

/**
 * The layers of a selection model, in ascending precedence: where two layers decide on the same
 * entry, the later constant wins.
 */
public enum Authority {
    TertiaryFeature,
    User,
    Profile,
    System,
    ShadowCopyFeature,
    SecondaryFeature,
    PrimaryFeature
}
