/*
 * Holds the current telemetry session for the account and swaps it when settings arrive through
 * configure. Until then, and whenever settings are empty or lack an instrumentation key, get
 * returns the no-op session. Each real session gets its own TelemetryClient, built from the
 * default configuration with the account's key. The previous session is closed after the swap.
 */
package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Gives {@link TelemetrySession#NO_OP} until the account's Application Insights settings are
 * given, and from then on a session that sends with the account's instrumentation key.
 */
@Component
public class ApplicationInsightsTelemetrySessionProvider implements TelemetrySessionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationInsightsTelemetrySessionProvider.class);

    static final String PLATFORM_ID_PROPERTY = "platformId";

    /**
     * volatile lets get read without locking and still see the session set by the synchronized
     * configure. settings is only read and written inside configure.
     */
    private volatile TelemetrySession session = TelemetrySession.NO_OP;
    private Optional<ApplicationInsightsSettings> settings = Optional.empty();

    @Override
    public TelemetrySession get() {
        return session;
    }

    /**
     * Applies the settings of the connected account; empty turns telemetry off. Settings equal to
     * the current ones change nothing.
     */
    public synchronized void configure(Optional<ApplicationInsightsSettings> newSettings) {
        // Optional equality delegates to ApplicationInsightsSettings.equals, so repeating the
        // current settings keeps the current session and does not flush it.
        if (newSettings.equals(settings)) {
            return;
        }
        TelemetrySession previous = session;
        settings = newSettings;
        // Settings that are present but have a null or empty key count as off and give NO_OP.
        session = newSettings
                .filter(s -> s.getInstrumentationKey() != null && !s.getInstrumentationKey().isEmpty())
                .map(ApplicationInsightsTelemetrySessionProvider::createSession)
                .orElse(TelemetrySession.NO_OP);
        // The old session is closed only after the new one is published. Telemetry it buffered is
        // flushed, and closing NO_OP does nothing.
        previous.close();
        // newSettings.get is reached only when the session is real, so the Optional is present
        // there. The settings' toString leaves the key out of the log.
        LOGGER.info("Telemetry {}", session == TelemetrySession.NO_OP ? "disabled" : "enabled with " + newSettings.get());
    }

    private static TelemetrySession createSession(ApplicationInsightsSettings settings) {
        TelemetryConfiguration configuration = TelemetryConfiguration.createDefault();
        configuration.setInstrumentationKey(settings.getInstrumentationKey());
        TelemetryClient client = new TelemetryClient(configuration);
        // The platform id is added only when non-null, because the session copies its properties
        // into a ConcurrentHashMap, which rejects null values.
        return new ApplicationInsightsTelemetrySession(client, "session", null,
                settings.getPlatformId() == null ? Collections.emptyMap()
                        : Collections.singletonMap(PLATFORM_ID_PROPERTY, settings.getPlatformId()));
    }
}
