/*
 * Builds a message for a snapshot writer component whose writer class id matches the configured
 * one, putting the component id itself into the resource pattern; other components give an empty
 * result.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;

public class BasicVssComponentIdMessageResolver implements VssComponentMessageResolver {
    private final StringResource strRes;
    private final UUID writerClassId;
    private final String messageKey;

    public BasicVssComponentIdMessageResolver(StringResource strRes, UUID writerClassId, String messageKey) {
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
            // MessageFormat fills {0} with the id's toString, so unlike the caption resolver this
            // needs no caption and never throws for lacking one.
            return Optional.of(MessageFormat.format(strRes.getString(messageKey), componentId));
        }
        return Optional.empty();
    }
}
