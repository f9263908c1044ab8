/*
 * Reads a path's native attribute flags as an int, encodes them with AttrEncoder and returns them
 * as an ExtraItem under the key "LINUX_ATTR_INFO". AttributeMetaWriter reads items under that key
 * back.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.disk.unix.ExtraItem;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.scan.ScanItem;
import com.talrotro.linux.system.NativeFileSystemUtil;
import com.talrotro.linux.system.OperationNotSupportedException;

import java.io.IOException;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AttributeMetaReader implements UnixContainerMetaReader, UnixItemMetaReader {

    @Override
    public Optional<ExtraItem> read(String path) throws IOException {
        try {
            int flags = NativeFileSystemUtil.getAttributes(path);
            ExtraData value = ExtraData.of(AttrEncoder.encode(flags));
            return Optional.of(new ExtraItem("LINUX_ATTR_INFO", value));
        } catch (OperationNotSupportedException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ExtraItem> read(ScanItem item) throws IOException {
        // Scanned items are read through their physical path, so both overloads behave the same
        // way.
        return read(item.getPhysicalPath());
    }

    @Override
    public String createErrorMessage(String path, StringResource strRes) {
        return strRes.format("skipping.attributes.for.0", path);
    }

    @Override
    public String createErrorMessage(ScanItem item, StringResource strRes) {
        return createErrorMessage(item.getPhysicalPath(), strRes);
    }

}
