/*
 * Turns a list of command-line arguments into flags and optional values. The flag checks remove
 * matched entries from the list that is passed in, so that list must be mutable, and the loop then
 * reads whatever remains for the service URL and start page.
 */
package com.jalvelio.ui.app;

import com.jalvelio.ui.splash.SplashArguments;

import java.util.List;
import java.util.Optional;

public class UiAppArguments implements SplashArguments {
    public static final String SERVICE_URL = "--service-url=";
    private boolean developerMode;
    private boolean backupNow;
    private boolean splashShown = true;
    private Optional<String> startPage = Optional.empty();
    private Optional<String> serviceUrl = Optional.empty();

    public boolean isDeveloperMode() {
        return developerMode;
    }

    private void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean isBackupNow() {
        return backupNow;
    }

    public void setBackupNow(boolean backupNow) {
        this.backupNow = backupNow;
    }

    @Override
    public boolean isSplashShown() {
        return splashShown;
    }

    private void setSplashShown(boolean splashShown) {
        this.splashShown = splashShown;
    }

    public Optional<String> getStartPage() {
        return startPage;
    }

    private void setStartPage(Optional<String> page) {
        this.startPage = page;
    }

    public static UiAppArguments parse(List<String> args) {
        UiAppArguments arguments = new UiAppArguments();

        // remove drops only the first "-beta" entry and reports whether one was present.
        if (args.remove("-beta")) {
            arguments.setDeveloperMode(true);
        }

        // -min and -backupnow are only taken when more than one argument is left after -beta is
        // removed; for example, ["-min"] alone leaves the splash shown and "-min" stays in the
        // list.
        if (args.size() > 1) {
            if (args.remove("-min")) {
                arguments.setSplashShown(false);
            }

            if (args.remove("-backupnow")) {
                arguments.setBackupNow(true);
            }
        }
        // Every remaining argument is checked against both prefixes; when a prefix appears more
        // than once, the last match sets the value.
        for (String arg : args) {

            if (arg.startsWith(SERVICE_URL)) {
                arguments.setServiceUrl(arg.substring(SERVICE_URL.length()));
            }

            if (arg.startsWith("-show")) {
                // substring(5) drops "-show", then the rest is trimmed and lowercased: "-show
                // Jobs" gives "jobs", and a bare "-show" gives an empty string.
                arguments.setStartPage(Optional.of(arg.substring(5).trim().toLowerCase()));
            }
        }

        return arguments;
    }

    public Optional<String> getServiceUrl() {
        return serviceUrl;
    }

    private void setServiceUrl(String serviceUrl) {
        this.serviceUrl = Optional.ofNullable(serviceUrl);
    }
}
