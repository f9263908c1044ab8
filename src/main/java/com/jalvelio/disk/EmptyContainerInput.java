/*
 * Container input with nothing in it, shared as one enum constant: readEntry yields null,
 * readStream an empty Optional, readMeta MetaResult.EMPTY. close does nothing, so closing it
 * repeatedly is harmless.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;
import java.util.Optional;

public enum EmptyContainerInput implements ContainerInput {
    INSTANCE;
    
    @Override
    public ScanEntry readEntry() throws IOException {
        return null;
    }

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
