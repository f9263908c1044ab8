/*
 * Builds a message for a subcomponent of a snapshot writer component, chosen by the writer class
 * id of the parent component, not the subcomponent; a match puts both captions into the resource
 * pattern, a mismatch gives an empty result.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class BasicVssSubcomponentCaptionMessageResolver implements VssSubcomponentMessageResolver {
    private final StringResource strRes;
    private final UUID writerClassId;
    private final String messageKey;

    public BasicVssSubcomponentCaptionMessageResolver(StringResource strRes, UUID writerClassId, String messageKey) {
        checkNotNull(strRes, "strRes");
        checkNotNull(writerClassId, "writerClassId");
        checkNotNull(messageKey, "messageKey");

        this.strRes = strRes;
        this.writerClassId = writerClassId;
        this.messageKey = messageKey;
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId subcomponentId, VssWriterComponentId componentId) {
        if(writerClassId.equals(componentId.getWriterId().getClassId())) {
            Optional<String> subcaption = subcomponentId.getCaption();
            Optional<String> caption = componentId.getCaption();
            // Once the class id matches, both captions must exist; either missing throws
            // IllegalStateException, the subcomponent's checked first.
            checkState(subcaption.isPresent(), "caption needs to be present for this sub-component");
            checkState(caption.isPresent(), "caption needs to be present for this component");
            // The subcaption fills {0} and the caption {1}: pattern "{0} in {1}" with "Inbox" and
            // "Mail" gives "Inbox in Mail".
            return Optional.of(MessageFormat.format(strRes.getString(messageKey), subcaption.get(), caption.get()));
        }
        return Optional.empty();
    }
}
