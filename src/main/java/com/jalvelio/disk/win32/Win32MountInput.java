/*
 * Opens inputs for scanned files and links by delegating to Win32InputFactory, with optional debug
 * logging. It holds no other state.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemInputUnsupportedException;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the input streams for a item (file system objects) with the help of factory
 */
class Win32MountInput implements MountInput
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32MountInput.class);

    private final Win32InputFactory inputFactory;

    Win32MountInput(Win32InputFactory inputFactory)
    {
        this.inputFactory = inputFactory;
    }

    @Override
    public ItemInput createItem(ScanItem scanItem) throws IOException, ItemInputUnsupportedException
    {
        // The level check avoids joining the tree path into a string when debug logging is off.
        if(LOGGER.isDebugEnabled())
        {
            // Logs the logical path joined with the platform separator next to the physical path.
            LOGGER.debug("Opening file input for {} from {}", scanItem.getPath().getFullPath(Joiner.on(File.separatorChar)), scanItem.getPhysicalPath());
        }

        return inputFactory.createInput(scanItem);
    }

    @Override
    public LinkInput createLink(ScanLink scanLink) throws IOException
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Opening link input for {} from {}", scanLink.getPath().getFullPath(Joiner.on(File.separatorChar)), scanLink.getPhysicalPath());
        }

        // Unlike file inputs, link inputs can throw only IOException, not an unsupported-item
        // exception.
        return inputFactory.createInput(scanLink);
    }
}
