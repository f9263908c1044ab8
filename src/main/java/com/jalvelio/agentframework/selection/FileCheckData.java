/*
 * Check state for one file path, adding denial, filter and three profiling flags whose fixed
 * priority picks the item's icon. File facts are read lazily and cached: name and dir come from
 * the path string, length and last-modified from disk, and display and type names from the
 * platform FileSystemView. Only an instance built in this JVM may touch disk, because the
 * transient local flag reads false after deserialization. Cached length and date are serialized,
 * so they must be read before the object is sent.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

public class FileCheckData extends CheckData implements Serializable {
	
	private static final long serialVersionUID = 8237348471285943651L;

	private String absolutePath;

	private boolean filterChecked;

	private boolean denied = false, profilingExcluded = false,
			profilingIncluded = false, profilingFilterIncluded = false;

	private String dir = null;
	private String name = null;
	private String display = null;
	private String type = null;

	private transient boolean local = false;
	private transient File file = null;

	public FileCheckData(String absolutePath, boolean check) {
		local = true;
		this.absolutePath = absolutePath;
		setChecked(check);
	}

	public final ImageIcon getIcon() {
		int idx = getIconIdx();

		switch (idx) {
		case DENIED:
			return ImageCache.getIcon(AppImage.ITEM_SYSTEM_GLOBAL_EXCLUDED);
		case EXCLUDED:
			return ImageCache.getIcon(AppImage.ITEM_USER_EXCLUDED);
		case PROFILING_EXCLUDED:
			return ImageCache.getIcon(AppImage.ITEM_PROFILE_EXCLUDED);
		case PROFILING_INCLUDED:
			return ImageCache.getIcon(AppImage.ITEM_PROFILE_INCLUDED);
		case PROFILING_FILTER_INCLUDED:
			return ImageCache.getIcon(AppImage.ITEM_PROFILE_FILTER_INCLUDED);
		case FILTER_INCLUDED:
			return ImageCache.getIcon(AppImage.ITEM_USER_FILTER_INCLUDED);
		case NORMAL:
		default:
			return super.getIcon();
		}
	}

	/**
	 * Priority is profiling excluded, profiling included, profiling filter included, denied,
	 * excluded, then checked (INCLUDED), then filterChecked (FILTER_INCLUDED) only when unchecked,
	 * else NORMAL; for example checked plus denied gives DENIED.
	 */
	public final int getIconIdx() {
		if (profilingExcluded)
			return PROFILING_EXCLUDED;
		if (profilingIncluded)
			return PROFILING_INCLUDED;
		if (profilingFilterIncluded)
			return PROFILING_FILTER_INCLUDED;
		if (denied)
			return DENIED;
		int idx = super.getIconIdx();
		if (excluded)
			idx = EXCLUDED;
		else {
			if (!checked)
				if (filterChecked)
					idx = FILTER_INCLUDED;
		}
		return idx;
	}

	public final String getName() {
		cacheDirAndName();
		return name;
	}

	public final String getAbsolutePath() {
		return this.absolutePath;
	}

	public final Date getDate() {
		if (cachedate == null) {
			cacheDate();
			cachedate = new Date(lastMod);
		}
		return cachedate;
	}

	/**
	 * Local instances cache the File; for deserialized ones a fresh File is built on each call and
	 * the field stays null.
	 */
	public final File getFile() {
		if (file == null && absolutePath != null) {
			if (local) {
				file = new File(absolutePath);
				return file;
			} else {
				return new File(absolutePath);
			}
		}
		return file;
	}

	public final String getDisplayName() {
		if (display == null) {
			File f = getFile();
			if (f != null) {
				display = FileSystemView.getFileSystemView().getSystemDisplayName(f);
			}
			// An empty or blank system name falls back to the last path segment.
			if (display == null || display.trim().length() == 0)
				display = getName();
		}
		return display;
	}

	public final String getFileExtension(String filename) {
		if (filename == null)
			return null;
		int dot = filename.lastIndexOf('.');
		if (dot < 0)
			return null;
		String result = filename.substring(dot + 1);
		// A dot before the last separator, as in /a.b/c, leaves b/c here, so no extension is
		// reported.
		if (result.indexOf('/') >= 0 || result.indexOf('\\') >= 0)
			return null; // extension is a path entry
		return result;
	}

	/**
	 * Gets the type name of the file as provided by the os. If file's type name
	 * cannot be retrieved, then its extension is returned instead. If the
	 * extension cannot be parsed, an empty string is returned.
	 * 
	 * @return if file's type name cannot be retrieved, then its extension is
	 *         returned. If the extension cannot be parsed, an empty string is
	 *         returned.
	 */
	public final String getFileType() {
		if (type != null)
			return type;

		File f = getFile();
		if (f == null)
			return null;

		try {
			String result = null;
			// Missing files skip the platform lookup, and any exception from it is ignored, so
			// both cases fall through to the extension.
			if (f.exists())
				result = FileSystemView.getFileSystemView()
						.getSystemTypeDescription(f);
			if (result != null && result.trim().length() > 0) {
				type = result;
				return result;
			}
		} catch (Exception e) {
		}

		// get type name failed, try to parse extension
		type = getFileExtension(absolutePath);
		// The empty string is cached too, so the lookup runs at most once per instance.
		if (type == null)
			type = "";
		return type;
	}

	public final long getLength() {
		// A negative value means not yet read; a length read before serialization survives it and
		// skips the disk.
		if (cachelength < 0) {
			if (file == null) {
				if (local) {
					file = new File(absolutePath);
				} else {
					throw new RuntimeException(
							"This file is from a remote system. Its length cannot be"
									+ " calculated on this host. Its length should have been "
									+ "calculated on its home system prior to serialization. "
									+ "Filename = " + absolutePath);
				}
			}
			cachelength = file.length();
		}
		return cachelength;
	}

	public boolean isProfilingExcluded() {
		return profilingExcluded;
	}

	public void setProfilingExcluded(boolean profilingExcluded) {
		this.profilingExcluded = profilingExcluded;
	}

	public boolean isProfilingIncluded() {
		return profilingIncluded;
	}

	public void setProfilingIncluded(boolean profilingIncluded) {
		this.profilingIncluded = profilingIncluded;
	}

	public boolean isProfilingFilterIncluded() {
		return profilingFilterIncluded;
	}

	public void setProfilingFilterIncluded(boolean profilingFilterIncluded) {
		this.profilingFilterIncluded = profilingFilterIncluded;
	}

	public void setDenied(boolean val) {
		denied = val;
	}

	public void cacheDate() {
		// Same caching rule as getLength; File.lastModified gives 0 for a missing file, and that 0
		// then stays cached.
		if (lastMod < 0) {
			if (file == null) {
				if (local) {
					file = new File(absolutePath);
				} else {
					throw new RuntimeException(
							"This file is from a remote system. Its last-modified "
									+ "date cannot be retrieved on this host. Its date "
									+ "should have been retrieved on its home system "
									+ "prior to serialization. Filename = "
									+ absolutePath);
				}
			}
			lastMod = file.lastModified();
		}
	}

	private void cacheDirAndName() {
		if (name == null || dir == null) {
			// Splits on either separator: C:\docs\a.txt gives index 7, dir C:\docs\ with its
			// original separators, and name a.txt. With no separator the index is -1, dir is empty
			// and name is the whole path.
			String genericPath = absolutePath.replace('\\', '/');
			int idx = genericPath.lastIndexOf('/');
			dir = absolutePath.substring(0, idx + 1);
			name = idx < 0 ? genericPath : genericPath.substring(idx + 1);
		}
	}

	public String getDir() {
		cacheDirAndName();
		return dir;
	}

	public long getLastModified() {
		cacheDate();
		return lastMod;
	}

	public void setFilterChecked(boolean checked) {
		this.filterChecked = checked;
	}

	public boolean isFilterChecked() {
		return filterChecked;
	}

}
