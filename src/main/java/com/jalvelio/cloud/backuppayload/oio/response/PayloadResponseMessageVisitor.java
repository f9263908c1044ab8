/*
 * Has one visit overload for each message type, and a message reaches the right overload through
 * PayloadResponseMessage.accept.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

public interface PayloadResponseMessageVisitor {
    void visit(PositionMessage message);

    void visit(ProgressMessage message);

    void visit(StopMessage message);

    void visit(ErrorMessage message);

    void visit(LimitExceededMessage message);
}
