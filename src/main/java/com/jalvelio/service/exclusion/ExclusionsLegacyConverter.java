package com.jalvelio.service.exclusion;

import com.jalvelio.dto.exclusions.UserExclusionsModel;

import java.io.IOException;

/**
 * Reads the user exclusions kept in the legacy form (the exclusions file, the lock-down settings
 * and the saved exclusion settings) as a model.
 */
public interface ExclusionsLegacyConverter {
    UserExclusionsModel convert() throws IOException;
}
