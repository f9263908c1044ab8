/*
 * Immutable, non-terminal response tagged STOP that names one item by its integer id and reaches
 * visitors through accept.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

import com.google.common.base.Preconditions;

public class StopMessage extends PayloadResponseMessage
{
    private final int itemId;

    public StopMessage(final int itemId)
    {
        super(PayloadResponseCode.STOP);
        // A negative id throws IllegalArgumentException, so zero is the smallest id a StopMessage
        // can carry.
        Preconditions.checkArgument(itemId >= 0, "itemId must be >= 0");
        this.itemId = itemId;
    }

    public int getItemId()
    {
        return itemId;
    }

    @Override
    public boolean isTerminal()
    {
        return false;
    }

    @Override
    public void accept(final PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "StopMessage{itemId=" + itemId + '}';
    }
}
