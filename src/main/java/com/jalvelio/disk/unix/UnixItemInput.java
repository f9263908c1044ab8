/*
 * Supplies the inputs for one scanned file: metadata from a list of item readers, the hard-link
 * identity recovered from the item's extras, and a sequence of streams. readStream first hands out
 * one meta stream per reader through a lazily created UnixItemMetaStream. After those, it falls
 * back to the file content from the base class, but gives no content stream for a zero-size file.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.DiskItemInput;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnixItemInput extends DiskItemInput {
    private static final Logger LOG = LoggerFactory.getLogger(UnixItemInput.class);
    /**
     * Created on the first readStream call and then kept, so successive calls advance through the
     * readers instead of starting over.
     */
    private UnixItemMetaStream metaStream;
    private final List<UnixItemMetaReader> itemMetaReaders;
    private final StringResource strRes;

    UnixItemInput(
            final ScanItem item,
            final DecoupledStreamProvider decoupledStreamProvider,
            final List<UnixItemMetaReader> itemMetaReaders,
            final StringResource strRes) {
        super(item, decoupledStreamProvider);
        this.itemMetaReaders = itemMetaReaders;
        this.strRes = strRes;
    }

    @Override
    public MetaResult readMeta() {
        ExtraMap extraMap = ExtraMap.empty();
        int failureCount = 0;

        for (UnixItemMetaReader reader: itemMetaReaders)
            try {
                Optional<ExtraItem> extraItem = reader.read(item);
                if (extraItem.isPresent())
                    extraMap = extraMap.put(extraItem.get().key, extraItem.get().value);
            } catch (IOException ex) {
                LOG.error(reader.createErrorMessage(item, strRes), ex);
                ++failureCount;
            }

        return new MetaResult(extraMap, failureCount, 0);
    }

    @Override
    public Optional<HardLink> readHardLink() {
        // This entry is present only if UnixHardLink.applyTo stored it earlier under the same key.
        // Its bytes are decoded with the 16-byte layout.
        final ExtraData data = item.getExtra().get("UNIX_HARDLINK_INFO");
        if (data != null)
            return Optional.of(UnixHardLink.decode(data.getData()));
        else
            return Optional.empty();
    }

    @Override
    public Optional<ItemStream> readStream() throws IOException {
        if (metaStream == null)
            metaStream = new UnixItemMetaStream(item, itemMetaReaders);

        // For example, with two readers, calls one and two return meta streams and call three goes
        // on to the size check.
        final Optional<ItemStream> nextItem = metaStream.readStream();
        if (nextItem.isPresent())
            return nextItem;

        // Empty files yield no content stream once the meta streams run out; links never reach
        // here, as they are scanned as ScanItemLink.
        if (item.getSize() == 0)
            return Optional.empty();

        return super.readStream();
    }
}
