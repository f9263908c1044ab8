/*
 * Runs ItemProcessor.processHardLink for an item whose previous index entry had a 100-byte
 * thumbprint, while the hard link's target now has a 5000-byte thumbprint with a different hash.
 * It checks that the result is a patched payload of size zero. The payload writer is a dynamic
 * proxy whose every method returns null. The VSS check is a proxy returning ItemCheck.EMPTY. The
 * cache is a real writer over a 1024-byte in-memory buffer.
 */
package com.jalvelio.backup.patching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.cache.CacheHeader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.vss.scan.ItemCheck;
import com.jalvelio.vss.scan.VssComponentCheck;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ItemProcessorTest {

    @Test
    void hardLinkToChangedDataReportsNoBytesSent() throws Exception {
        TreePath path = new TreePathFactory(true).create("data", "link.bin");
        // The previous state is 100 bytes with an all-zero MD5 value.
        Thumbprint previous = new Thumbprint(100, Hash.md5(new byte[16]));
        byte[] targetHash = new byte[16];
        Arrays.fill(targetHash, (byte) 1);
        // The target differs from the previous entry in both size and hash, so the linked data has
        // changed.
        Thumbprint target = new Thumbprint(5000, Hash.md5(targetHash));
        IndexItemCommonEntry previousItem =
                new IndexItemCommonEntry(1, path, 0, 0, 100, "STANDARD", previous, ExtraMap.empty());

        MountPointPayloadWriter payloadWriter = (MountPointPayloadWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MountPointPayloadWriter.class}, (proxy, method, args) -> null);
        VssComponentCheck vssComponentCheck = (VssComponentCheck) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VssComponentCheck.class}, (proxy, method, args) -> ItemCheck.EMPTY);
        CacheWriter cacheWriter = new CacheWriter(new ByteBufferDataOutput(new byte[1024]));
        // The header goes in first, ahead of the entry writer created from this cache writer in
        // the call below.
        cacheWriter.writeHeader(new CacheHeader(UUID.randomUUID()));

        ItemProcessor processor = new ItemProcessor(payloadWriter, vssComponentCheck, MessageDigest.getInstance("MD5"),
                MessageDigest.getInstance("MD5"), new AtomicInteger(-1), new CancellationToken(), StringResource.UNUSED);
        ProcessItemResult result = processor.processHardLink(new ScanItem(path, "link.bin", 0, 0, 5000, ExtraMap.empty()),
                2, new HardLinkValue(target, 0L, Map.of()), null, null,
                ItemPatchDetail.calculatePatchDetail(previousItem, null),
                cacheWriter.createEntryWriter(2, HashType.MD5, 32768));

        // The cast requires the Patched variant, or the test fails with a ClassCastException. The
        // patch size must be zero because, as the test name says, no bytes are sent for the link
        // itself.
        assertEquals(0, ((PayloadResult.Patched) result.getPayloadResult()).getPatchSize());
    }
}
