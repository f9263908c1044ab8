package com.jalvelio.agentframework.rez;

import com.jalvelio.util.text.StringUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image cache.
 */
public class ImageCache {

  /** The image root. */
  public static final String IMAGE_ROOT = "images/"; //$NON-NLS-1$

  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ImageCache.class);

  /** The cache. */
  private static ImageIcon[] cache = new ImageIcon[AppImage.values().length];

  /** The gray image map. */
  private static HashMap<AppImage, ImageIcon> grayImageMap = new HashMap<>();

  /**
   * Cache for dynamic icons.
   */
  private static Map<String, ImageIcon> fileIconCache = new HashMap<>(20);

  /**
   * Gets an icon for the specified resource. Returns the original or a grayed version as
   * appropriate.
   * 
   * @param appImage the image
   * @param grey true if requesting a gray version
   * 
   * @return the icon
   */
  public static synchronized ImageIcon getIcon(AppImage appImage, boolean grey) {
    // Gray icons are cached apart from the color ones and keyed by the enum. Each is built from a
    // freshly loaded image, not from the cached color icon.
    if (grey) {
      if (grayImageMap.containsKey(appImage)) {
        return grayImageMap.get(appImage);
      }

      ImageIcon img =
          new ImageIcon(GrayFilter.createDisabledImage(new ImageIcon(
              Files.getImagePath(appImage.getFilename()), appImage.getFilename()).getImage()));

      grayImageMap.put(appImage, img);
      return img;
    }

    // The array has one slot per AppImage constant, indexed by ordinal, so every constant has a
    // slot.
    if (cache[appImage.ordinal()] == null) {
      cache[appImage.ordinal()] =
          new ImageIcon(Files.getImagePath(appImage.getFilename()), appImage.getFilename());
    }

    return cache[appImage.ordinal()];
  }

  /**
   * Gets the specified icon.
   * 
   * @param appImage the application image
   * 
   * @return the icon
   */
  public static synchronized ImageIcon getIcon(AppImage appImage) {
    return getIcon(appImage, false);
  }

  /**
   * Returns true if the image exists.
   * 
   * @param appImage the application image
   * 
   * @return true, if exists
   */
  public static boolean exists(AppImage appImage) {
    // Not synchronized and does not consult either cache; the file is looked up on every call.
    Preconditions.checkNotNull(appImage);
    Optional<File> image = Files.getImage(appImage.getFilename());
    return image.isPresent();
  }

  /**
   * Returns the icon registered for the specified file.
   * <p>
   * We don't gray image here, might want to adjust that but that requires creating a new image if
   * gray.
   * 
   * @param fileIconName the icon name
   * 
   * @return the icon by file name
   */
  public static synchronized ImageIcon getIconByFilename(String fileIconName) {
    // Null or blank names return null without touching the cache or logging.
    if (!StringUtils.hasText(fileIconName)) {
      return null;
    }

    ImageIcon result = fileIconCache.get(fileIconName);
    if (result != null) {
      return result;
    }

    // Only images that were found are cached. A missing file is looked up and logged again on
    // every call.
    Optional<File> imageFile = Files.getImage(fileIconName);
    if (imageFile.isPresent()) {
      result = new ImageIcon(imageFile.get().getPath(), fileIconName);
      fileIconCache.put(fileIconName, result);
      return result;
    }

    LOGGER.error("Expected image file does not exist: " + fileIconName);
    return null;
  }
}
