package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterModel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the file inclusion/exclusion filter model from filter property content.
 */
public class FilterModelLoader {
    private static final Logger log = LoggerFactory.getLogger(FilterModelLoader.class);
    private final StringResource strRes;
    private final FilterIO filterIO;

    /**
     * Initializes a new instance of the {@code FilterModelLoader} class with the given
     * string resource and filter I/O.
     *
     * @param strRes   the string resource to use
     * @param filterIO the filter I/O to use
     */
    public FilterModelLoader(StringResource strRes, FilterIO filterIO) {
        this.strRes = strRes;
        this.filterIO = filterIO;
    }

    /**
     * Creates the filter model from the given content, or an empty model if the content
     * is absent or cannot be loaded.
     *
     * @param filterPropertiesContent the optional filter.properties file content
     *
     * @return the filter model
     */
    public FilterModel createRegistry(Optional<byte[]> filterPropertiesContent) {
        // Absent content gives an empty model without logging anything.
        if (filterPropertiesContent.isPresent()) {
            try {
                return filterIO.load(filterPropertiesContent.get());
            } catch (IOException ex) {
                if (ex instanceof InterruptedIOException) {
                    // Catching the exception clears the interruption, so the flag is restored for
                    // callers further up the stack.
                    Thread.currentThread().interrupt();
                }
                // Load failures are logged and fall through to an empty model, so callers never
                // see the IOException.
                log.error(strRes.getString("could.not.load.filter.model"), ex);
            }
        }
        return new FilterModel();
    }
}
