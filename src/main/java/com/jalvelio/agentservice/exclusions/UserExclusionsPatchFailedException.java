/*
 * Checked IOException whose message is looked up from a string resource. The key is a fixed prefix
 * plus the area name passed in, and the exception can optionally wrap the underlying cause.
 */
package com.jalvelio.agentservice.exclusions;

import com.jalvelio.common.StringResource;

import java.io.IOException;

class UserExclusionsPatchFailedException extends IOException {
    UserExclusionsPatchFailedException(StringResource stringResource, String area, Throwable cause) {
        super(resourceString(stringResource, area), cause);
    }

    UserExclusionsPatchFailedException(StringResource stringResource, String area) {
        super(resourceString(stringResource, area));
    }

    //------------------------------------------------------------------------------------------------------------------

    private static String resourceString(StringResource stringResource, String area) {
        // For example, area "firewall" produces the key
        // failed.to.apply.user.exclusions.to.firewall, which is then resolved through the
        // resource.
        return stringResource.getString("failed.to.apply.user.exclusions.to.".concat(area));
    }
}
