/*
 * Reports a stream header whose key count is not accepted; the message shows the count.
 */
package com.jalvelio.datapack.channel;

import java.io.IOException;

public class InvalidChunkStreamKeyListCountException extends IOException {
    public InvalidChunkStreamKeyListCountException(short keyCount) {
        super("invalid chunk stream key count " + keyCount);
    }
}
