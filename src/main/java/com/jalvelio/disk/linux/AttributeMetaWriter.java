/*
 * Decodes flags stored under "LINUX_ATTR_INFO" with AttrEncoder and applies them to a path. It
 * reverses AttributeMetaReader.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.talrotro.linux.system.NativeFileSystemUtil;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
public class AttributeMetaWriter implements UnixContainerMetaWriter, UnixItemMetaWriter {

    @Override
    public boolean isExtra() {
        return true;
    }

    @Override
    public String getKey() {
        // This must match the key AttributeMetaReader writes, or stored flags are never routed
        // here.
        return "LINUX_ATTR_INFO";
    }

    @Override
    public void write(Path path, ExtraData data) throws IOException {
        int flags = AttrEncoder.decode(data.getData());
        NativeFileSystemUtil.setAttributes(path, flags);
    }

}
