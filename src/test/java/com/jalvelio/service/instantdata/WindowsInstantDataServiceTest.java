/*
 * Checks that WindowsInstantDataService is licensed only when the supplied licence ids contain the
 * INSTANT_DATA feature id; an unrelated id such as 77 alone gives false.
 */
package com.jalvelio.service.instantdata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.feature.FeatureType;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Instant Data's licence on Windows: the account's licences hold the feature's id. */
class WindowsInstantDataServiceTest {

    @Test
    void licensedOnlyByTheInstantDataLicence() {
        assertFalse(new WindowsInstantDataService(null, () -> Set.of(77)).isLicensed());
        assertTrue(new WindowsInstantDataService(null, () -> Set.of(77, FeatureType.INSTANT_DATA.getId())).isLicensed());
    }
}
