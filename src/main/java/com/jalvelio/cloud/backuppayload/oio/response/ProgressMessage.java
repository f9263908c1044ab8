/*
 * Immutable, non-terminal response tagged PROGRESS that pairs a position with a count of processed
 * files. Because isTerminal returns false, code that branches on it can treat this as an
 * intermediate update; accept passes it to the visitor's matching visit overload.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

import com.google.common.base.Preconditions;

public class ProgressMessage extends PayloadResponseMessage
{
    private final long position;
    private final int processedFileCount;

    public ProgressMessage(final long position, final int processedFileCount)
    {
        super(PayloadResponseCode.PROGRESS);
        // Each check throws IllegalArgumentException on a negative value; position is checked
        // first, so if both are negative the exception names position.
        Preconditions.checkArgument(position >= 0, "position must be >= 0");
        Preconditions.checkArgument(processedFileCount >= 0, "processedFileCount must be >= 0");
        this.position = position;
        this.processedFileCount = processedFileCount;
    }

    public long getPosition()
    {
        return position;
    }

    public int getProcessedFileCount()
    {
        return processedFileCount;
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
        return "ProgressMessage{position=" + position + ", processedFileCount=" + processedFileCount + '}';
    }
}
