/*
 * Chooses how a scanned file or link is read. Files depend on the WIN32_FILE_BASIC_INFO extra
 * stored by the directory listing. Encrypted files are read through DiskItemInput, and all other
 * files go through a backup operator parser wrapped in BackupOperatorItemInput. Links always go
 * through a parser.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.DiskItemInput;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemInputUnsupportedException;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;

class Win32InputFactory
{
    private final StringResource strRes;
    private final BackupOperatorParserFactory parserFactory;
    private final DecoupledStreamProvider decoupledStreamProvider;

    Win32InputFactory(
        StringResource strRes,
        BackupOperatorParserFactory parserFactory,
        DecoupledStreamProvider decoupledStreamProvider)
    {
        this.strRes = strRes;
        this.parserFactory = parserFactory;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    ItemInput createInput(ScanItem item) throws IOException, ItemInputUnsupportedException
    {
        ExtraData fileBasicInfo = item.getExtra().get("WIN32_FILE_BASIC_INFO");
        // An item without the basic-info extra fails here with NullPointerException before any
        // file is opened.
        Preconditions.checkNotNull(fileBasicInfo);

        BasicFileAttributeData attributeData = new BasicFileAttributeData(fileBasicInfo.getData());
        FileAttributeSet attributeSet = new FileAttributeSet(attributeData.getFileAttributes());
        if(attributeSet.isEncrypted())
        {
            return new DiskItemInput(item, decoupledStreamProvider);
        }

        // The parser is created here and handed to the returned input without being closed.
        BackupOperatorParser parser = parserFactory.create(item.getPath(), item.getPhysicalPath(), Optional.of(attributeSet));

        return new BackupOperatorItemInput(strRes, item.getPath(), parser);
    }

    LinkInput createInput(ScanLink link) throws IOException
    {
        // Links pass their extras to the parser factory instead of an attribute set built from
        // basic info.
        BackupOperatorParser parser = parserFactory.create(link.getPath(), link.getPhysicalPath(), link.getExtra());

        return new BackupOperatorLinkInput(strRes, link.getPath(), parser);
    }
}
