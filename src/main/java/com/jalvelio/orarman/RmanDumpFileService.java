package com.jalvelio.orarman;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Service;

/**
 * Opens the files that RMAN's output is dumped into.
 */
@Service
public class RmanDumpFileService {

    /**
     * Creates or truncates the file.
     */
    public BufferedWriter newBufferedWriter(Path path, Charset charset) throws IOException {
        return Files.newBufferedWriter(path, charset);
    }
}
