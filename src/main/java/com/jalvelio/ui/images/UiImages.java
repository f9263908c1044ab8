/*
 * Loads user-interface images from disk and hands them out as images or Swing icons. Each image
 * name is resolved against a base directory, which is the working directory or the install
 * directory, and a copy under brand/images wins over the one under images. Read results are cached
 * by resolved path, so later calls reuse them. A file that fails to read yields null, and every
 * icon helper passes that null through instead of throwing.
 */
package com.jalvelio.ui.images;

import com.jalvelio.common.file.FileService;
import com.jalvelio.ui.app.UiAppLocations;
import com.google.common.collect.Maps;

import java.awt.Image;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("all")
@Component
public class UiImages {
    /**
     * Keyed by resolved path rather than by UiImage, so a branded file and a default file are
     * cached separately.
     */
    private final Map<Path, Image> images = Maps.newHashMap();
    private final FileService fileService;
    private final Path baseDir;
    
    @Autowired
    public UiImages(final FileService fileService) {
        // An empty path leaves resolved paths relative, so images are looked up from the process
        // working directory.
        this(fileService, Paths.get(""));
    }

    public UiImages(final FileService fileService, final UiAppLocations locations) {
        this(fileService, locations.getInstallDir().toPath());
    }

    private UiImages(final FileService fileService, final Path baseDir) {
        this.fileService = fileService;
        this.baseDir = baseDir;
    }
    
    // A branded image, when present, takes precedence over the default one
    private Path getImagePath(UiImage uiImage) {
        // For example, with base /opt/app and name splash.png, /opt/app/brand/images/splash.png is
        // checked before /opt/app/images/splash.png.
        Path path = baseDir.resolve(Paths.get("brand", "images", uiImage.getName()));
        if (fileService.exists(path)) {
            return path;
        }
        return baseDir.resolve(Paths.get("images", uiImage.getName()));
    }
    
    public Image getImage(UiImage uiImage) {
        Path path = getImagePath(uiImage);
        // Uses containsKey rather than a null check, so a null that ImageIO.read returned and was
        // cached is returned again without rereading the file.
        if (images.containsKey(path)) {
            return images.get(path);
        }
        try {
            Image image = ImageIO.read(path.toFile());
            images.put(path, image);
            return image;
        } catch (IOException ex) {
            return null;
        }
    }
    
    public ImageIcon getIcon(UiImage uiImage) {
        return Optional.ofNullable(getImage(uiImage)).map(ImageIcon::new).orElse(null);
    }
    
    public ImageIcon getGrayIcon(UiImage uiImage) {
        // Builds a new greyed image on every call. The grey version itself is not cached.
        return Optional.ofNullable(getImage(uiImage)).map(image -> new ImageIcon(GrayFilter.createDisabledImage(image)))
                .orElse(null);
    }
    
    public Icon splash() {
        return getIcon(UiImage.SPLASH);
    }
    
    public ImageIcon loading() {
        return getIcon(UiImage.LOADING);
    }
    
    public Icon warn() {
        return getIcon(UiImage.WARN_16);
    }
    
    public ImageIcon fail() {
        return getIcon(UiImage.FAIL_16);
    }
}
