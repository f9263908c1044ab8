/*
 * Immutable terminal response, tagged LIMIT_EXCEEDED, that pairs a size with the limit it was
 * measured against.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

public class LimitExceededMessage extends PayloadResponseMessage
{
    private final long size;
    private final long limit;

    /**
     * Neither value is range-checked here, unlike the position and count fields of the
     * non-terminal messages, so negative values pass through.
     */
    public LimitExceededMessage(final long size, final long limit)
    {
        super(PayloadResponseCode.LIMIT_EXCEEDED);
        this.size = size;
        this.limit = limit;
    }

    public long getSize()
    {
        return size;
    }

    public long getLimit()
    {
        return limit;
    }

    @Override
    public boolean isTerminal()
    {
        return true;
    }

    @Override
    public void accept(final PayloadResponseMessageVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "LimitExceededMessage{size=" + size + ", limit=" + limit + '}';
    }
}
