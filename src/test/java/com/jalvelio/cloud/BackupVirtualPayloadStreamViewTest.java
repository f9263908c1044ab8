/*
 * Checks that listing a view built with 16 and 4 from offset 4 returns one buffer holding the rest
 * of ten committed bytes, starting at the fifth byte.
 */
package com.jalvelio.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupVirtualPayloadStreamViewTest {

    @Test
    void listFromInsideTheHeadReturnsTheRestOfTheHead() throws Exception {
        BackupVirtualPayloadStreamView view = new BackupVirtualPayloadStreamView(16, 4);
        ByteBuffer buffer = view.acquire(0, 1_000);
        buffer.put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        buffer.flip();
        view.commit(buffer);

        List<Integer> remaining = new ArrayList<>();
        for (ByteBuffer listed : view.list(4)) {
            remaining.add(listed.remaining());
            // Bytes 1 to 10 were written, so offset 4 starts at the value 5 and leaves six bytes.
            assertEquals(5, listed.get(listed.position()));
        }
        assertEquals(List.of(6), remaining);
    }
}
