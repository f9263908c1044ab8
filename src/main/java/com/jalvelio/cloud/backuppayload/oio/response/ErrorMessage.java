/*
 * Immutable error response, tagged with the ERROR code and reported as terminal by isTerminal. It
 * keeps both a typed error code and the raw integer code, so a code with no matching typed value
 * still keeps its number, and accept hands the message to the visitor's visit overload for this
 * type.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ErrorMessage extends PayloadResponseMessage
{
    private final PayloadResponseErrorCode errorCode;
    private final int rawErrorCode;
    private final String message;

    /**
     * errorCode may be null while rawErrorCode is always set; message is marked non-null by
     * annotation only and is not checked here.
     */
    public ErrorMessage(final @Nullable PayloadResponseErrorCode errorCode, final int rawErrorCode, final @Nonnull String message)
    {
        super(PayloadResponseCode.ERROR);
        this.errorCode = errorCode;
        this.rawErrorCode = rawErrorCode;
        this.message = message;
    }

    public PayloadResponseErrorCode getErrorCode()
    {
        return errorCode;
    }

    public int getRawErrorCode()
    {
        return rawErrorCode;
    }

    public String getMessage()
    {
        return message;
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
        return "ErrorMessage{" +
                "errorCode=" + errorCode +
                ", rawErrorCode=" + rawErrorCode +
                ", message='" + message + '\'' +
                '}';
    }
}
