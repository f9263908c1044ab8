/*
 * Exposes HTTP endpoints under /logging/level that change log4j 1.x logger levels at runtime. PUT
 * parses the request body as a level name and applies it to the named logger, or to the root
 * logger when no name is given. DELETE clears a named logger's own level.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.common.StringResource;

import java.util.Optional;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/logging")
class LoggingController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingController.class);

    private final StringResource stringResource;

    @Autowired
    public LoggingController(final StringResource stringResource) {
        this.stringResource = stringResource;
    }

    @RequestMapping(value = "/level", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setLoggerLevel(@RequestParam(name = "loggerName") final Optional<String> loggerName,
                               @RequestBody final String value) {
        // Level.toLevel falls back to DEBUG for an unrecognized string, so a body such as
        // "verbose" sets DEBUG; the log line records this mapping.
        final Level logLevel = Level.toLevel(value);
        LOGGER.info(stringResource.format("logging.level.0.mapped.from.1", logLevel, value));
        LoggerRepository repository = LogManager.getLoggerRepository();
        org.apache.log4j.Logger logger = loggerName
                .map(repository::getLogger)
                .orElseGet(repository::getRootLogger);
        logger.setLevel(logLevel);
    }

    @RequestMapping(value = "/level", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetLoggerLevel(@RequestParam(name = "loggerName") final String loggerName) {
        LoggerRepository repository = LogManager.getLoggerRepository();
        org.apache.log4j.Logger logger = repository.getLogger(loggerName);
        // A null level makes the logger inherit the level of its nearest ancestor that has one.
        logger.setLevel(null);
    }

}
