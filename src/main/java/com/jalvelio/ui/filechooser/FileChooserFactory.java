/*
 * Builds read-only Swing file choosers over an injected FileSystemView and moves them to a saved
 * file or directory path. Callers create a chooser with createFileChooser and then restore a
 * location with selectFile or selectDir. Parent and root lookups go through the same
 * FileSystemView the chooser uses, so both resolve paths the same way.
 */
package com.jalvelio.ui.filechooser;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.springframework.stereotype.Service;

@Service
public class FileChooserFactory {
    private final FileSystemView fileSystemView;

    public FileChooserFactory(FileSystemView fileSystemView) {
        this.fileSystemView = fileSystemView;
    }

    public JFileChooser createFileChooser() {
        // This sets a global UIManager default, so it affects every chooser created afterwards. It
        // is set before construction so that the new chooser's UI reads it.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        JFileChooser fc = new JFileChooser(fileSystemView);
        CustomFileView customFileView = new CustomFileView(fc);
        fc.setFileView(customFileView);
        return fc;
    }

    /**
     * Returns the directory actually set, or null when no ancestor is a directory. JFileChooser
     * treats a null current directory as the user's default directory.
     */
    private File setCurrentDirectory(JFileChooser chooser, File file) {
        // walk up to the nearest existing directory
        while (file != null && !file.isDirectory()) {
            file = file.getParentFile();
        }
        chooser.setCurrentDirectory(file);
        return file;
    }

    public void selectFile(JFileChooser chooser, String path) {
        final File file = new File(path);
        File parentFile = fileSystemView.getParentDirectory(file);
        // The file is selected only when its parent needed no walking up. For example, if "/a" in
        // "/a/b.txt" is missing, the chooser shows the nearest existing ancestor and nothing is
        // selected. A null parent also passes, since both sides are null.
        if (parentFile == setCurrentDirectory(chooser, parentFile)) {
            chooser.setSelectedFile(file);
        }
    }

    public void selectDir(JFileChooser fc, String restorePath) {
        File dir = new File(restorePath);
        File parent = fileSystemView.getParentDirectory(dir);
        // A path with no parent is treated as a root and matched in getFile. Otherwise the view
        // resolves it as a child of that parent.
        File child = parent == null ? getFile(restorePath) : fileSystemView.getChild(parent, restorePath);
        fc.setCurrentDirectory(child);
    }

    /**
     * Case-insensitive prefix match against each root's absolute path, where the first match wins.
     * For example, "c:" matches a root "C:\". An empty path matches the first root, and no match
     * falls back to the default directory.
     */
    private File getFile(String restorePath) {
        File[] roots = fileSystemView.getRoots();
        String prefix = restorePath.toLowerCase();
        for (File root : roots) {
            String name = root.getAbsolutePath().toLowerCase();
            if (name.startsWith(prefix)) {
                return root;
            }
        }
        return fileSystemView.getDefaultDirectory();
    }
}
