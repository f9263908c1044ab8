/*
 * Checked exception for invalid browse input. Its RestResponseStatus annotation pairs it with HTTP
 * 400 and a message-key title. The private constructor means it can only be created through the
 * nested Spring Factory component, which fills in the message text from StringResource.
 */
package com.jalvelio.agentservice.web.browse;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.response.RestResponseStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@RestResponseStatus(title = "browse.input.validation.error.title", code = HttpStatus.BAD_REQUEST)
class BrowseInputValidationException extends Exception {

    private BrowseInputValidationException(String message) {
        super(message);
    }

    @Component
    static class Factory {
        private final StringResource resource;

        @Autowired
        Factory(StringResource resource) {
            this.resource = resource;
        }

        /**
         * Declared void but always throws, so callers can treat the call as the end of their
         * control flow.
         */
        void throwFilenameNullOrEmpty() throws BrowseInputValidationException {
            throw new BrowseInputValidationException(
                    resource.format("browse.input.validation.error.path.null.or.empty"));
        }
    }
}
