/*
 * Presents one already-located container entry as a container input that yields that entry once
 * and then reports end of input by returning null.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;
import java.util.Optional;

public class SingleContainerEntryContainerInput implements ContainerInput {
    private final ScanContainerEntry entry;
    private boolean read = false;

    public SingleContainerEntryContainerInput(ScanContainerEntry entry) {
        this.entry = entry;
    }

    @Override
    public ScanEntry readEntry() throws IOException {
        if (read) {
            return null;
        }
        read = true;
        return entry;
    }

    @Override
    public Optional<ItemStream> readStream() throws IOException {
        return Optional.empty();
    }

    @Override
    public MetaResult readMeta() throws IOException {
        return MetaResult.EMPTY;
    }

    @Override
    public void close() throws IOException {

    }
}
