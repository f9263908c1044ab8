package com.jalvelio.service.filters;

import com.jalvelio.common.time.TimeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the ids of new filters from the current time, so ids also differ across restarts. Ids
 * made in the same millisecond, or after the clock went back, still increase by one.
 */
@Component
public class FilterIdGenerator {
    private final TimeService timeService;
    private long lastId;

    @Autowired
    public FilterIdGenerator(TimeService timeService) {
        this.timeService = timeService;
    }

    public synchronized long createId() {
        lastId = Math.max(lastId + 1, timeService.getCurrentTimeInMillis());
        return lastId;
    }
}
