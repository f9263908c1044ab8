/*
 * Serves read-only file-system browsing over HTTP GET under "browse". Each endpoint that takes a
 * path string passes it through newFile, which rejects null or empty input with a
 * BrowseInputValidationException built by the injected factory. The resulting Path goes to
 * FileSystemViewService, which builds the FileDesc results. The roots, homeDirectory and
 * defaultDirectory endpoints take no input and call the service directly. parentDirectory turns an
 * absent parent into a 404 instead of returning a body.
 */
package com.jalvelio.agentservice.web.browse;

import com.jalvelio.dto.browse.FileDesc;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("browse")
public class BrowseController {

    private final FileSystemViewService fileSystemViewService;
    private final BrowseInputValidationException.Factory browseInputValidationExceptionFactory;

    @Autowired
    public BrowseController(FileSystemViewService fileSystemViewService,
            BrowseInputValidationException.Factory browseInputValidationExceptionFactory) {
        this.fileSystemViewService = fileSystemViewService;
        this.browseInputValidationExceptionFactory = browseInputValidationExceptionFactory;
    }

    @GetMapping("parent")
    public Boolean parent(@RequestParam String folder, @RequestParam String file)
            throws BrowseInputValidationException {
        File ff = newFile(folder);
        File f = newFile(file);
        // Only the immediate parent counts, compared as Path values with no canonicalization.
        // Folder "/a/b" matches file "/a/b/c", but folder "/a" does not, and neither does "a/b"
        // against "/x/a/b".
        return fileSystemViewService.isParent(ff.toPath(), f.toPath());
    }

    @GetMapping("child")
    public FileDesc child(@RequestParam String parent, @RequestParam String fileName)
            throws IOException, BrowseInputValidationException {
        File p = newFile(parent);
        // fileName does not go through newFile, so it is not checked for emptiness. An empty name
        // resolves to the parent path itself, so that folder's own description is returned.
        return fileSystemViewService.getChild(p.toPath(), fileName);
    }

    @GetMapping("roots")
    public FileDesc[] roots() throws IOException {
        return fileSystemViewService.getRoots();
    }

    @GetMapping("file")
    public FileDesc file(@RequestParam String id) throws IOException, BrowseInputValidationException {
        File f = newFile(id);

        return fileSystemViewService.createFileDesc(f.toPath());
    }

    @GetMapping("homeDirectory")
    public FileDesc homeDirectory() throws IOException {
        return fileSystemViewService.getHomeDirectory();
    }

    @GetMapping("defaultDirectory")
    public FileDesc defaultDirectory() throws IOException {
        return fileSystemViewService.getDefaultDirectory();
    }

    @GetMapping("files")
    public FileDesc[] files(@RequestParam String id) throws IOException, BrowseInputValidationException {

        File file = newFile(id);

        return fileSystemViewService.getFiles(file.toPath());
    }

    @GetMapping("parentDirectory")
    public ResponseEntity<?> parentDirectory(@RequestParam String dir) throws IOException, BrowseInputValidationException {

        File file = newFile(dir);
        Optional<FileDesc> parent = fileSystemViewService.getParentDirectory(file.toPath());
        // The service returns empty when the path has no lexical parent, for example "/" or a bare
        // relative name such as "docs". The client then gets a 404 with no body.
        if (!parent.isPresent()) {
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(parent.get());
    }

    private File newFile(String filename) throws BrowseInputValidationException {

        if (Strings.isNullOrEmpty(filename)) {
            // The factory method always throws, so an empty string never reaches new File. The
            // compiler cannot see that, which is why no explicit return or throw follows.
            browseInputValidationExceptionFactory.throwFilenameNullOrEmpty();
        }

        return new File(filename);
    }
}
