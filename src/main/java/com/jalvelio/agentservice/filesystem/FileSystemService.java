package com.jalvelio.agentservice.filesystem;

import com.jalvelio.common.file.FileService;

import java.nio.file.Paths;

import org.springframework.stereotype.Component;

/**
 * Provides file system access.
 */
@Component
public class FileSystemService {

    private final FileService fileService;

    /**
     * Constructor.
     *
     * @param fileService the file service
     */
    public FileSystemService(FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * Checks whether the specified path represents a directory.
     *
     * @param path the path.
     * @return true if the path represents a directory.
     */
    public boolean isDirectory(String path) {
        // Paths.get throws InvalidPathException for a string the default file system cannot parse.
        // No link options are passed.
        return fileService.isDirectory(Paths.get(path));
    }
}
