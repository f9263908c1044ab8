/*
 * Immutable, non-terminal response tagged POSITION that carries one position, passed to visitors
 * through accept.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

import com.google.common.base.Preconditions;

public class PositionMessage extends PayloadResponseMessage
{
    private final long position;

    public PositionMessage(final long position)
    {
        super(PayloadResponseCode.POSITION);
        // Guava's checkArgument throws IllegalArgumentException for a negative position, so every
        // built message holds zero or more.
        Preconditions.checkArgument(position >= 0, "position must be >= 0");
        this.position = position;
    }

    public long getPosition()
    {
        return position;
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
        return "PositionMessage{position=" + position + '}';
    }
}
