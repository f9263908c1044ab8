/*
 * Checks that a GenericVssToolkit over a disabled shadow copy service whose isSupported is
 * overridden to true reports supported but not running.
 */
package com.jalvelio.service.generic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.vss.DisabledVolumeShadowCopyService;

import org.junit.jupiter.api.Test;

/** Whether the shadow copy service answers, as GET /vss/running reports it. */
class GenericVssToolkitTest {

    @Test
    void aServiceThatIsSupportedButReportsNoWritersIsNotRunning() {
        GenericVssToolkit toolkit = new GenericVssToolkit(null, new DisabledVolumeShadowCopyService() {
            @Override
            public boolean isSupported() {
                return true;
            }
        });

        assertTrue(toolkit.isSupported());
        // Support alone is not enough for isRunning to be true.
        assertFalse(toolkit.isRunning());
    }
}
