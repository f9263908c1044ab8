/*
 * Implements a Swing FileSystemView on top of a remote file service reached through RestTemplate.
 * Each query is a GET to the base url plus an operation name, and the replies are FileDesc
 * descriptors wrapped as ProxyFile. A ProxyFile already carries its descriptor. Any other File is
 * first resolved by a "file" lookup on its absolute path, which costs an extra round trip per
 * call. Roots, home, default directory, children and parents all come from the service, icons come
 * from UiImages, and createNewFolder returns null.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.dto.browse.FileDesc;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class ProxyFileSystemView extends FileSystemView {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyFileSystemView.class);
    private final RestTemplate rt;
    private final String url;
    private final UiImages uiImages;

    public ProxyFileSystemView(String url, RestTemplate restTemplate, UiImages uiImages) {
        this.url = url;
        this.rt = restTemplate;
        this.uiImages = uiImages;
    }

    // params are key/value pairs; pairs with a null value are skipped
    private URI query(String method, Object... params) {
        // Params must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url + method);
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < params.length; i++) {
            // Together with the loop's own increment, this step advances two entries per pair, so
            // i indexes the value.
            Object keyParam = params[i++];
            Object valueParam = params[i];
            String key = String.valueOf(keyParam);
            String value = String.valueOf(valueParam);
            if (valueParam != null) {
                // Placeholders are named after the value's index. For example, query("child",
                // "parent", "/a", "fileName", "b c") gives child?parent={p1}&fileName={p3}.
                builder.queryParam(key, "{p" + i + "}");
                values.put("p" + i, value);
            }
        }
        // Calling encode() before expansion makes the expanded values fully encoded, so "/", "&"
        // or "?" inside a path stay part of the value.
        return builder.encode().buildAndExpand(values).toUri();
    }

    private File newFile(FileDesc f) {
        // A missing descriptor yields null rather than a ProxyFile wrapping nothing.
        if (f == null) {
            return null;
        }
        return new ProxyFile(f);
    }

    @Override
    public Icon getSystemIcon(File f) {
        // A ProxyFile is answered from its own descriptor with no request. The floppy check comes
        // first and gives no icon.
        if (f instanceof ProxyFile) {
            FileDesc desc = ((ProxyFile) f).getFileDesc();
            if (desc.isFloppyDrive()) {
                return null;
            } else if (desc.isDrive()) {
                return uiImages.getIcon(UiImage.DISK);
            } else if (desc.isComputerNode()) {
                return uiImages.getIcon(UiImage.COMPUTER);
            } else if (desc.isDirectory()) {
                return uiImages.getIcon(UiImage.NODE);
            } else {
                return uiImages.getIcon(UiImage.FILE);
            }
        } else {
            // For other Files, each predicate here makes its own remote lookup, while isDirectory
            // and isFile check the local disk.
            if (isFloppyDrive(f)) {
                return null;
            } else if (isDrive(f)) {
                return uiImages.getIcon(UiImage.DISK);
            } else if (isComputerNode(f)) {
                return uiImages.getIcon(UiImage.COMPUTER);
            } else if (f.isDirectory()) {
                return uiImages.getIcon(UiImage.NODE);
            } else if (f.isFile()) {
                return uiImages.getIcon(UiImage.FILE);
            } else {
                return super.getSystemIcon(f);
            }
        }
    }

    @Override
    public boolean isRoot(File f) {
        FileDesc fileDesc = getFileDesc(f);
        return fileDesc.isRoot();
    }

    @Override
    public Boolean isTraversable(File f) {
        FileDesc fileDesc = getFileDesc(f);
        return fileDesc.isTraversable();
    }

    @Override
    public String getSystemDisplayName(File f) {
        FileDesc fileDesc = getFileDesc(f);
        return fileDesc.getSystemDisplayName();
    }

    /**
     * Package-private, so other classes in this package can resolve descriptors too.
     */
    FileDesc getFileDesc(File f) {
        if (f instanceof ProxyFile) {
            return ((ProxyFile) f).getFileDesc();
        } else {
            return getFileDesc(f.getAbsolutePath());
        }
    }

    private FileDesc getFileDesc(String id) {
        return rt.getForObject(query("file", "id", id), FileDesc.class);
    }

    @Override
    public String getSystemTypeDescription(File f) {
        FileDesc fileDesc = getFileDesc(f);
        return fileDesc.getSystemTypeDescription();
    }

    @Override
    public boolean isParent(File folder, File file) {
        final FileDesc fdFolder = getFileDesc(folder);
        final FileDesc fdFile = getFileDesc(file);
        // Both arguments are reduced to service ids so that the service itself decides the
        // relationship.
        return (boolean) rt.getForObject(query("parent", "folder", fdFolder.getId(), "file", fdFile.getId()), Boolean.class);
    }

    @Override
    public File getChild(File parent, String fileName) {
        final FileDesc fileDesc = getFileDesc(parent);
        final FileDesc sfile = rt.getForObject(query("child", "parent", fileDesc.getId(), "fileName", fileName), FileDesc.class);
        return newFile(sfile);
    }

    @Override
    public boolean isFileSystem(File f) {
        final FileDesc fileDesc = getFileDesc(f);
        return fileDesc.isFileSystem();
    }

    @Override
    public boolean isHiddenFile(File f) {
        final FileDesc fileDesc = getFileDesc(f);
        return fileDesc.isHiddenFile();
    }

    @Override
    public boolean isFileSystemRoot(File dir) {
        final FileDesc fileDesc = getFileDesc(dir);
        return fileDesc.isFileSystemRoot();
    }

    @Override
    public boolean isDrive(File dir) {
        final FileDesc fileDesc = getFileDesc(dir);
        return fileDesc.isDrive();
    }

    @Override
    public boolean isFloppyDrive(File dir) {
        final FileDesc fileDesc = getFileDesc(dir);
        return fileDesc.isFloppyDrive();
    }

    @Override
    public boolean isComputerNode(File dir) {
        final FileDesc fileDesc = getFileDesc(dir);
        return fileDesc.isComputerNode();
    }

    @Override
    public File[] getRoots() {
        // Each root descriptor is wrapped in order.
        FileDesc[] roots = rt.getForObject(query("roots"), FileDesc[].class);
        return Arrays.stream(roots).map(this::newFile).toArray(File[]::new);
    }

    @Override
    public File getHomeDirectory() {
        try {
            // A 4xx reply (HttpClientErrorException) is printed and yields null. Other failures
            // propagate.
            final FileDesc homeDirectory = rt.getForObject(query("homeDirectory"), FileDesc.class);
            return newFile(homeDirectory);
        } catch (HttpClientErrorException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public File getDefaultDirectory() {
        try {
            final FileDesc fileDesc = rt.getForObject(query("defaultDirectory"), FileDesc.class);
            return newFile(fileDesc);
        } catch (HttpClientErrorException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public File createFileObject(File dir, String filename) {
        if (null == dir) {
            return null;
        }
        final FileDesc fileDesc = getFileDesc(dir);
        // The child id is the parent id joined to the name with "/". For example, "/home" and "x"
        // become "/home/x", which is then looked up.
        return newFile(getFileDesc(fileDesc.getId() + "/" + filename));
    }

    @Override
    public File createFileObject(String path) {
        return newFile(getFileDesc(path));
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {
        final FileDesc fileDesc = getFileDesc(dir);
        try {
            FileDesc[] fileDescs = rt.getForObject(query("files", "id", fileDesc.getId()), FileDesc[].class);
            return Arrays.stream(fileDescs).map(this::newFile).toArray(File[]::new);
        } catch (HttpClientErrorException e) {
            // A 4xx reply yields an empty array.
            LOGGER.warn(null, e);
            return new File[0];
        }
    }

    @Override
    public File getParentDirectory(File dir) {
        FileDesc fd = getFileDesc(dir);
        try {
            // A 4xx reply means there is no parent and yields null. FileChooserFactory.selectDir
            // treats that as a root path.
            final FileDesc parent = rt.getForObject(query("parentDirectory", "dir", fd.getId()), FileDesc.class);
            return newFile(parent);
        } catch (HttpClientErrorException e) {
            return null;
        }
    }

    @Override
    protected File createFileSystemRoot(File f) {
        // Returns the given File unchanged, so roots keep whatever type they came in as.
        return f;
    }

    @Override
    public File createNewFolder(File containingDir) throws IOException {
        // No folder is created and no request is sent.
        return null;
    }

}
