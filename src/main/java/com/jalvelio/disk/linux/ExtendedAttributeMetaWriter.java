/*
 * Makes a path's extended attributes equal the decoded stored list. It first records the
 * attributes already present, then writes the stored ones, then removes every earlier attribute
 * whose key was not written. The key "LINUX_XATTR_INFO" ties it to ExtendedAttributeMetaReader.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.talrotro.linux.system.NativeFileSystemUtil;
import com.talrotro.linux.system.NoSuchAttributeException;
import com.talrotro.linux.system.XAttr;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ExtendedAttributeMetaWriter implements UnixContainerMetaWriter, UnixItemMetaWriter {

    @Override
    public boolean isExtra() {
        return true;
    }

    @Override
    public String getKey() {
        return "LINUX_XATTR_INFO";
    }

    @Override
    public void write(Path path, ExtraData data) throws IOException {
        List<XAttr> listToWrite = XAttrEncoder.decode(data.getData());

        // The old list must be read before the write. Without it, leftover attributes that the
        // stored list does not contain could not be found and removed.
        List<XAttr> listBeforeWrite = NativeFileSystemUtil.getExtendedAttributes(path, LinkOption.NOFOLLOW_LINKS);
        NativeFileSystemUtil.setExtendedAttributes(path, listToWrite, 0, LinkOption.NOFOLLOW_LINKS);

        removeOldAttributes(path, listBeforeWrite, listToWrite);
    }

    private void removeOldAttributes(Path path, List<XAttr> before, List<XAttr> written) throws IOException {
        // Keys are byte arrays, so the comparison below uses Arrays.equals. equals on arrays would
        // only match the same array object.
        List<byte[]> ids = written.stream().map(XAttr::getKey).collect(Collectors.toList());

        // For example, with "user.a" and "user.b" present before and only "user.a" written, just
        // "user.b" is removed.
        for (XAttr x : before) {
            boolean renewed = ids.stream().anyMatch(attr -> Arrays.equals(x.getKey(), attr));
            if (!renewed) {
                try {
                    NativeFileSystemUtil.removeExtendedAttribute(path, x.getKey(), LinkOption.NOFOLLOW_LINKS);

                } catch (NoSuchAttributeException ex) {
                    continue; // the attribute may already be gone
                }
            }
        }
    }

}
