package com.jalvelio.dto.email;

import java.util.Locale;

public enum NotificationType {
    BACKUP, RESTORE, ROLLUP, ANALYSIS, ARCHIVING;

    /** The resource key of the type's display name, e.g. "email.notification.type.backup". */
    public String getStrKey() {
        return "email.notification.type." + name().toLowerCase(Locale.ROOT);
    }

    /** The mail template used for the type, e.g. "email-template-backup". */
    public String getTemplateName() {
        return "email-template-" + name().toLowerCase(Locale.ROOT);
    }
}
