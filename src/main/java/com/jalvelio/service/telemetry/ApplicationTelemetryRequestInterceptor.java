/*
 * Wraps each Spring MVC request in a telemetry operation, except requests whose URI ends with one
 * of the excluded paths. preHandle starts an operation named after the HTTP method and URI, notes
 * the start instant, and stores both as request attributes. afterCompletion reads them back,
 * reports the URI, start time, duration, status code and success flag, then closes the operation.
 * The two methods share state only through those request attributes.
 */
package com.jalvelio.service.telemetry;

import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ApplicationTelemetryRequestInterceptor implements HandlerInterceptor {
    /**
     * Used both as the telemetry property key and as the request attribute name for the start
     * instant.
     */
    private static final String startTimeField = "StartTime";
    /**
     * Each path is matched against the end of the request URI. So "/api/v1/log" is skipped too,
     * but "/v1/log/5" is not.
     */
    private static final List<String> excludePaths = ImmutableList.of(
            "/v1/tasks",
            "/v1/account",
            "/v1/log",
            "/status",
            "/info",
            "/tray",
            "/local/files",
            "/network/files",
            "/scans/task/running"
    );
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    public ApplicationTelemetryRequestInterceptor(TelemetrySessionProvider telemetrySessionProvider) {
        this.telemetrySessionProvider = telemetrySessionProvider;
    }


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (ignoreRequest(request.getRequestURI())) {
            // Returning true lets handling continue; this interceptor never blocks a request.
            return true;
        }

        // For example "GET /api/v1/scans"; getRequestURI leaves out any query string.
        String operationName = request.getMethod().concat(" ").concat(request.getRequestURI());

        TelemetryOperations telemetryOperations = telemetrySessionProvider.get().startOperation(operationName);
        Instant start = Instant.now();
        // The property holds the Date.toString text, while the exact Instant is kept on the
        // request so the duration can be computed later.
        telemetryOperations.getProperties().put(startTimeField, Date.from(start).toString());
        request.setAttribute(startTimeField, start);
        request.setAttribute(TelemetryOperations.class.getName(), telemetryOperations);

        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // This must be the same check as in preHandle, or the attributes read below would not have
        // been set.
        if (ignoreRequest(request.getRequestURI())) {
            return;
        }

        Instant start = (Instant) request.getAttribute(startTimeField);
        // The operation is closed even if trackRequest throws. Success is reported only when the
        // handler raised no exception.
        try (TelemetryOperations telemetry = (TelemetryOperations) request.getAttribute(TelemetryOperations.class.getName())) {
            telemetry.trackRequest(
                    request.getRequestURI(),
                    Date.from(start),
                    Duration.between(start, Instant.now()).toMillis(),
                    Integer.toString(response.getStatus()),
                    ex == null);
        }
    }

    private boolean ignoreRequest(String url) {
        // A plain suffix match, so "/status/" with a trailing slash is still tracked.
        return excludePaths.stream().anyMatch(url::endsWith);
    }
}
