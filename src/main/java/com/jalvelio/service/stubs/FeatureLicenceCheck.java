/*
 * check asks ArchivingFeature whether it is licensed on every call, keeping no cached answer, and
 * returns normally only when it is; otherwise it throws FeatureNotLicensedException.
 */
package com.jalvelio.service.stubs;

import com.talrotro.archiving.ArchivingFeature;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Refuses archiving requests while the account holds no archiving licence.
 */
@Component
public class FeatureLicenceCheck {
    private final ArchivingFeature archivingFeature;

    public FeatureLicenceCheck(ArchivingFeature archivingFeature) {
        this.archivingFeature = archivingFeature;
    }

    /**
     * The exception is unchecked, so it passes through callers without a throws clause until
     * Spring turns it into the response.
     */
    public void check() {
        if (!archivingFeature.isLicensed()) {
            throw new FeatureNotLicensedException();
        }
    }

    /**
     * Spring answers it with 403.
     */
    @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Feature not licensed")
    public static class FeatureNotLicensedException extends RuntimeException {
    }
}
