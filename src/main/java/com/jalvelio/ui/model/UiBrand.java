package com.jalvelio.ui.model;

import com.jalvelio.shared.app.ApplicationInfo;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiBrand {
    private final BrandBundle brandBundle;
    private final ApplicationInfo applicationInfo;

    @Autowired
    public UiBrand(BrandBundle brandBundle, ApplicationInfo applicationInfo) {
        this.brandBundle = brandBundle;
        this.applicationInfo = applicationInfo;
    }

    public String getBrandName() {
        return brandBundle.getBrandName();
    }

    public String getShortTitle() {
        return displayBranch(getBrandName() + " " + applicationInfo.getShortClientVersion());
    }

    public String getLongTitle() {
        return displayBranch(getBrandName() + " " + applicationInfo.getLongClientVersion());
    }

    private String displayBranch(String title) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale; for example, title
        // T with branch beta gives "T [BETA]".
        if (!applicationInfo.isDisplayBranch()) {
            return title;
        }

        return title + " [" + applicationInfo.getClientBranch().toUpperCase(Locale.ENGLISH) + "]";
    }

    public String getCopyrightYearRange() {
        // The end year is derived from the major version number, padded to three digits after a leading "2"
        String version = applicationInfo.getShortClientVersion();
        // For example, "23.1" splits into "23" and "1", pads 23 to "023" and gives "1999-2023". An
        // empty version leaves no component, so get(0) throws.
        List<String> components = Splitter.on('.').omitEmptyStrings().trimResults().splitToList(version);
        return "1999-2" + Strings.padStart(components.get(0), 3, '0');
    }

    public String getHomePage() {
        return brandBundle.getHomePage();
    }

    public String getContactEmail() {
        return brandBundle.getContactEmail();
    }

}
