/*
 * Reads all extended attributes of a path without following symbolic links and encodes the list
 * with XAttrEncoder. It returns the result as an ExtraItem under "LINUX_XATTR_INFO", the key
 * ExtendedAttributeMetaWriter reads back.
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
import com.talrotro.linux.system.XAttr;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ExtendedAttributeMetaReader implements UnixContainerMetaReader, UnixItemMetaReader {

    @Override
    public Optional<ExtraItem> read(String path) throws IOException {
        try {
            List<XAttr> list = NativeFileSystemUtil.getExtendedAttributes(path, LinkOption.NOFOLLOW_LINKS);
            ExtraData value = ExtraData.of(XAttrEncoder.encode(list));
            return Optional.of(new ExtraItem("LINUX_XATTR_INFO", value));
        } catch (OperationNotSupportedException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ExtraItem> read(ScanItem item) throws IOException {
        return read(item.getPhysicalPath());
    }

    @Override
    public String createErrorMessage(String path, StringResource strRes) {
        return strRes.format("skipping.extended.attributes.for.0", path);
    }

    @Override
    public String createErrorMessage(ScanItem item, StringResource strRes) {
        return createErrorMessage(item.getPhysicalPath(), strRes);
    }

}
