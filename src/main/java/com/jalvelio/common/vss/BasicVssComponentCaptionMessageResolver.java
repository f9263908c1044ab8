/*
 * Builds a message for a snapshot writer component from a string resource: only components whose
 * writer class id matches the configured one get a message, made by putting the component's
 * caption into the resource pattern; all others get an empty result.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class BasicVssComponentCaptionMessageResolver implements VssComponentMessageResolver {
    private final StringResource strRes;
    private final UUID writerClassId;
    private final String messageKey;

    public BasicVssComponentCaptionMessageResolver(StringResource strRes, UUID writerClassId, String messageKey) {
        checkNotNull(strRes, "strRes");
        checkNotNull(writerClassId, "writerClassId");
        checkNotNull(messageKey, "messageKey");

        this.strRes = strRes;
        this.writerClassId = writerClassId;
        this.messageKey = messageKey;
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId componentId) {
        if(writerClassId.equals(componentId.getWriterId().getClassId())) {
            Optional<String> caption = componentId.getCaption();
            // A matching component without a caption throws IllegalStateException rather than
            // giving an empty result.
            checkState(caption.isPresent(), "caption needs to be present for this component");
            // With pattern "Saved {0}" and caption "Mail" the result is "Saved Mail".
            return Optional.of(MessageFormat.format(strRes.getString(messageKey), caption.get()));
        }
        return Optional.empty();
    }
}
